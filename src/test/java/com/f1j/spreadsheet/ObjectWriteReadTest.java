package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.image.ImageData;
import com.f1j.image.ImageDecoder;
import com.f1j.swing.JBook;

/** A shape, a text box, a picture, a check box and a radio button are written and read back (native and Excel) with their types, places, colours and contents. */
public class ObjectWriteReadTest extends BehindTrialCheck {
    @Test
    public void shapeTextBoxAndPictureSurviveWriteAndRead() throws Exception {
        // A 4 by 3 image, black but for one red pixel at (1, 1), so the read-back check can find
        // that pixel by its index.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        JBook book = new JBook();
        GRObject shape = book.addObject(GRObject.eRectangle, 1, 1, 3, 4);
        shape.setLineColor(0x00ff00);
        shape.setPatternFG(0xff0000);
        GRObject textBox = book.addObject(GRObject.eText, 4, 1, 6, 2);
        textBox.setText("Hi");
        textBox.setName("Greeting");
        // each font setter keeps what the ones before it set
        textBox.setFontName("Serif");
        textBox.setFontSize(400);
        textBox.setFontBold(true);
        book.addPicture(1, 5, 2, 7, png.toByteArray());
        GRObject box = book.addObject(GRObject.eCheckBox, 4, 5, 6, 6);
        box.setText("Tick");
        box.setValue(1);
        book.addObject(GRObject.eRadioButton, 4, 7, 6, 8).setText("Pick");
        // The same checks run for the native and the Excel 97 type; they expect the objects back
        // in the order they were added, which the getNextObject chain relies on.
        for (short type : new short[] {Constants.eFileCurrentFormat, Constants.eFileExcel97}) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            book.write(file, type);

            JBook read = new JBook();
            read.read(new ByteArrayInputStream(file.toByteArray()));
            GRObject rectangle = read.getFirstObject();
            GRObject text = rectangle.getNextObject();
            GRObject picture = text.getNextObject();
            assertEquals(GRObject.eRectangle, rectangle.getType());
            // The last addObject argument comes back as Y2; a delta of 0 demands the exact
            // position.
            assertEquals(4, rectangle.getPos().getY2(), 0);
            assertEquals(0x00ff00, rectangle.getLineColor());
            assertEquals(0xff0000, rectangle.getPatternFG());
            assertEquals(GRObject.eText, text.getType());
            assertEquals("Hi", text.getText());
            assertEquals("Greeting", text.getName());
            assertEquals("Serif", text.getFontName());
            assertEquals(400, text.getFontSize());
            assertEquals(1, text.getFontBold());
            assertEquals(GRObject.ePicture, picture.getType());
            assertEquals(5, picture.getPos().getY1(), 0);
            // In a 4-pixel-wide image stored row by row, pixel (1, 1) sits at index 1 * 4 + 1 = 5.
            ImageData pixels = ImageDecoder.forData(picture.getImage(), 0).decode(picture.getImage(), 0);
            assertEquals(4, pixels.width);
            // The mask drops the alpha byte, so only the RGB is compared.
            assertEquals(0xff0000, pixels.getRGB(1 * 4 + 1) & 0xffffff);
            GRObject readBox = picture.getNextObject();
            assertEquals(GRObject.eCheckBox, readBox.getType());
            assertEquals("Tick", readBox.getText());
            assertEquals(1, readBox.getValue());
            assertEquals(GRObject.eRadioButton, readBox.getNextObject().getType());
            assertEquals("Pick", readBox.getNextObject().getText());
        }
        // the older native type keeps the text box's name in its own record (it keeps no pictures)
        ByteArrayOutputStream older = new ByteArrayOutputStream();
        book.write(older, Constants.eFileFormulaOne3);
        JBook read = new JBook();
        read.read(new ByteArrayInputStream(older.toByteArray()));
        // The first object is the rectangle, the next one the text box.
        assertEquals("Greeting", read.getFirstObject().getNextObject().getName());
    }
}
