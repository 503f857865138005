/*
 * A stand-in for the report server (the real one can't be had): a small SOAP endpoint on this
 * machine's loopback address that answers login, folder listing, file details, folder creation,
 * move and upload, and keeps the volume's files in a local folder. Login takes the one user and
 * password it was started with and refuses any other.
 * Run: java com.actuate.standin.ReportServerStandIn PORT FOLDER USER PASSWORD
 */
package com.actuate.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportServerStandIn implements HttpHandler {
    static final String NS = "http://schemas.actuate.com/actuate7";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final File root;
    private final String user;
    private final String password;
    private final Set authIds = new HashSet();
    private HttpServer server;

    public ReportServerStandIn(File root, String user, String password) {
        this.root = root;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "volume");
        new ReportServerStandIn(folder, args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : "").start(Integer.parseInt(args.length > 0 ? args[0] : "8000"));
        System.out.println("report server stand-in on localhost, files in " + folder.getAbsolutePath());
    }

    public void start(int port) throws IOException {
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String answer;
        int status = 200;
        try {
            answer = answer(readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
        } catch (Fault f) {
            status = 500;
            answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(f.getMessage())
                + "</faultstring><detail>" + (f.code == null ? "" : "<ErrorCode>" + f.code + "</ErrorCode>")
                + "</detail></soapenv:Fault>";
        } catch (Exception e) {
            status = 500;
            answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(e.toString())
                + "</faultstring></soapenv:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
            + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:a=\"" + NS
            + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(byte[] body, String contentType) throws Exception {
        Map attachments = new HashMap();
        if (contentType != null && contentType.startsWith("multipart/")) {
            body = splitParts(body, contentType, attachments);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element request = firstElement(child(envelope, "Body"));
        String op = request.getLocalName();
        if (!NS.equals(request.getNamespaceURI())) {
            throw new Fault("only the version 7 protocol is served", null);
        }
        if (op.equals("Login")) {
            if (!user.equals(text(child(request, "user"))) || !password.equals(String.valueOf(text(child(request, "password"))))) {
                throw new Fault("wrong user or password", "3009");
            }
            String id = UUID.randomUUID().toString();
            authIds.add(id);
            return "<a:LoginResponse><authId>" + id + "</authId></a:LoginResponse>";
        }
        Element header = child(envelope, "Header");
        if (header == null || child(header, "AuthId") == null || !authIds.contains(text(child(header, "AuthId")))) {
            throw new Fault("not logged in", "3009");
        }
        if (op.equals("GetFolderItems")) {
            StringBuffer items = new StringBuffer();
            File[] files = toFile(text(child(request, "folderName"))).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    items.append("<item xsi:type=\"a:File\"><name>" + escape(files[i].getName()) + "</name></item>");
                }
            }
            return "<a:GetFolderItemsResponse><itemList><file>" + items + "</file></itemList></a:GetFolderItemsResponse>";
        }
        if (op.equals("GetFileDetails")) {
            if (!toFile(text(child(request, "fileName"))).exists()) {
                throw new Fault("no such file", "3072");
            }
            return "<a:GetFileDetailsResponse/>";
        }
        if (op.equals("Administrate")) {
            NodeList ops = request.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < ops.getLength(); i++) {
                Element e = (Element) ops.item(i);
                if (e.getLocalName().equals("createFolder") && child(e, "folderName") != null) {
                    toFile(text(child(e, "folderName"))).mkdirs();
                }
                if (e.getLocalName().equals("moveFile") && child(e, "name") != null
                        && !toFile(text(child(e, "name"))).renameTo(toFile(text(child(e, "target"))))) {
                    throw new Fault("can't move " + text(child(e, "name")), null);
                }
            }
            return "<a:AdministrateResponse/>";
        }
        if (op.equals("UploadFile")) {
            File target = toFile(text(child(child(request, "newFile"), "name")));
            byte[] data = (byte[]) attachments.get(text(child(child(request, "content"), "contentId")));
            if (data == null) {
                throw new Fault("no attachment", null);
            }
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            out.write(data);
            out.close();
            return "<a:UploadFileResponse/>";
        }
        throw new Fault("unknown operation " + op, null);
    }

    /** Returns the first part (the envelope) and puts the others under their Content-Id. */
    private static byte[] splitParts(byte[] body, String contentType, Map attachments) throws Exception {
        int b = contentType.indexOf("boundary=");
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, "ISO-8859-1");
        String[] parts = all.split("\r\n--" + java.util.regex.Pattern.quote(boundary));
        byte[] first = null;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].startsWith("--" + boundary) ? parts[i].substring(boundary.length() + 2) : parts[i];
            int end = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || end < 0) {
                continue;
            }
            String headers = part.substring(0, end).toLowerCase();
            byte[] content = part.substring(end + 4).getBytes("ISO-8859-1");
            int id = headers.indexOf("content-id:");
            if (first == null) {
                first = content;
            } else if (id >= 0) {
                String cid = part.substring(id + 11, headers.indexOf('\n', id) < 0 ? end : headers.indexOf('\n', id)).trim();
                attachments.put(cid.replace("<", "").replace(">", ""), content);
            }
        }
        return first;
    }

    private File toFile(String path) throws Fault {
        if (path == null || path.indexOf("..") >= 0) {
            throw new Fault("bad path " + path, null);
        }
        return new File(root, path);
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equalsIgnoreCase(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static class Fault extends Exception {
        final String code;

        Fault(String message, String code) {
            super(message);
            this.code = code;
        }
    }
}
