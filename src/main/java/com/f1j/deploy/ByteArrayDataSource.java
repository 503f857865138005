/*
 * Read-only activation DataSource over an in-memory byte array; each getInputStream call returns a
 * new stream starting at the first byte, and getOutputStream always throws.
 */
package com.f1j.deploy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource
{
  private final byte[] data;
  private final String contentType;
  
  ByteArrayDataSource(byte[] data, String contentType) { 
    this.data = data; 
    this.contentType = contentType;
  }
  
  public InputStream getInputStream() throws IOException {
    // A null array gives an IOException rather than an empty stream.
    if (data == null) {
      throw new IOException();
    }
    return new ByteArrayInputStream(data);
  }
  
  public OutputStream getOutputStream() throws IOException {
    throw new IOException();
  }
  
  public String getContentType() {
    return contentType;
  }
  
  /**
   * The name is a fixed constant whatever the content.
   */
  public String getName() {
    return "barray";
  }
}
