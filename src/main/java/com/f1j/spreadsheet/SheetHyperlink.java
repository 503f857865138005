/*
 * Holds one sheet hyperlink and converts it to and from a binary record. A link is a set of cell
 * rectangles plus a link type, a link string and an optional tooltip. read and parse decode the
 * flag word and the file, URL or location parts into type and linkString. writeAll and
 * writeRecords emit the same layout, one record per rectangle plus an optional tooltip record.
 * getDisplayString and the resolve helpers complete relative file paths and URLs from the book's
 * hyperlink base or from the folder of the book's name.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class SheetHyperlink extends SheetRegion implements Hyperlink {
   /**
    * Set by parse: 0 is location only, 1 and 2 are URLs, 3 and 4 are file paths, 5 is a string
    * read under flag 256, and -1 means nothing matched. Bit 2 of the flag word selects the lower
    * number of each pair; the higher one is resolved against the book for display.
    */
   private int type;
   /**
    * Path or URL, optionally followed by '#' and a sub-address; for type 0 it may start with a
    * '[file]' part.
    */
   private String linkString;
   private String toolTip;
   /**
    * Written after each rectangle's coordinates; parse skips these twenty bytes.
    */
   private static final byte[] rectSuffix = new byte[]{-48, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11, 2, 0, 0, 0};

   SheetHyperlink() {
   }

   SheetHyperlink(int row, int col, int endRow, int endCol, int type, String linkStr, String toolTip) {
      super(row, col, endRow, endCol);
      this.type = type;
      this.linkString = linkStr;
      this.toolTip = toolTip;
   }

   /**
    * The clone shares this link's owner list through SheetRegion.copyFrom, so it reports the same
    * sheet.
    */
   public Obj clone(CopyInfo copyInfo) throws F1Exception {
      SheetHyperlink result = new SheetHyperlink();
      result.copyFrom(this, (CopyContext)null);
      return result;
   }

   void copyFrom(Obj source, CopyContext copyInfo) throws F1Exception {
      super.copyFrom(source, copyInfo);
      SheetHyperlink src = (SheetHyperlink)source;
      this.type = src.type;
      this.linkString = src.linkString;
      this.toolTip = src.toolTip;
   }

   /**
    * A negative length reads a 4-byte count first and skips a 2-byte terminator after the text;
    * zero reads the count without that skip; a positive length is the count itself. A NUL ends
    * reading early, and the skip is then dropped. Example: length -1 and count 3, followed by
    * 'abc', reads 4+6 bytes and skips 2 more.
    */
   private static String readUtf16String(BinaryReader f, int length) throws Exception {
      boolean inferLength = false;
      if (length < 0) {
         inferLength = true;
      }

      if (length <= 0) {
         length = f.readInt();
      }

      StringBuffer result = new StringBuffer();

      for(int i = 0; i < length; ++i) {
         char ch = (char)f.readUShort();
         if (ch == 0) {
            return result.toString();
         }

         result.append(ch);
      }

      if (inferLength) {
         f.skipBytes(2);
      }

      return result.toString();
   }

   /**
    * Same scheme as readUtf16String, with one byte per character and a one-byte terminator.
    */
   private static String readString8(BinaryReader f, int length) throws Exception {
      boolean inferLength = false;
      if (length < 0) {
         inferLength = true;
      }

      if (length <= 0) {
         length = f.readInt();
      }

      StringBuffer result = new StringBuffer();

      for(int i = 0; i < length; ++i) {
         char ch = (char)f.readUByte();
         if (ch == 0) {
            return result.toString();
         }

         result.append(ch);
      }

      if (inferLength) {
         f.skipBytes(1);
      }

      return result.toString();
   }

   /**
    * Rescans from the start after each replacement. Equal strings return source at once, as
    * happens when File.separator is already the target. Example: ('a\\b', '\\', '/') gives 'a/b'.
    */
   private static String replaceAll(String source, String oldStr, String newStr) {
      if (oldStr.equals(newStr)) {
         return source;
      } else {
         int index = source.indexOf(oldStr);
         int oldLen = oldStr.length();

         while(index >= 0) {
            source = source.substring(0, index) + newStr + source.substring(index + oldLen);
            index = source.indexOf(oldStr);
         }

         return source;
      }
   }

   /**
    * Leaves one separator at the joint when each side has at most one there: ('C:/d', 'a') and
    * ('C:/d/', '/a') both give 'C:/d/a'.
    */
   private static String joinPath(String base, String rel, String separator) {
      int slen = separator.length();
      boolean baseHasTrail = base.length() - slen == base.lastIndexOf(separator);
      boolean relHasLead = rel.indexOf(separator) == 0;
      if (baseHasTrail != relHasLead) {
         return base + rel;
      } else if (!baseHasTrail) {
         return base + separator + rel;
      } else {
         return base + rel.substring(slen);
      }
   }

   /**
    * Keeps any '#sub-address' on the result. The hyperlink base wins when the joined file exists
    * or the book has no name. Otherwise the folder of the book's name is used, whether or not the
    * file exists. Returns null when neither applies, including a book name with no separator.
    */
   private String resolveFilePath(String linkPath) {
      String subAdd = this.getSubAddress(linkPath);
      String subPart = "";
      String fpath = linkPath;
      if (subAdd != null) {
         subPart = "#" + subAdd;
         fpath = getBaseAddress(linkPath);
      }

      fpath = replaceAll(fpath, "\\", File.separator);
      fpath = replaceAll(fpath, "/", File.separator);
      String base = this.getSheet().getBook().getHyperlinkBase();
      if (base != null) {
         base = replaceAll(base, "\\", File.separator);
         base = replaceAll(base, "/", File.separator);

         try {
            File fout = new File(joinPath(base, fpath, File.separator));
            if (fout.exists() || this.getSheet().getBook().getName() == null) {
               return fout.getAbsolutePath() + subPart;
            }
         } catch (Exception e) {
         }
      }

      String fname = this.getSheet().getBook().getName();
      if (fname != null) {
         fname = replaceAll(fname, "\\", File.separator);
         fname = replaceAll(fname, "/", File.separator);
         int slashInx = fname.lastIndexOf(File.separator);
         if (slashInx >= 0) {
            String fdir = fname.substring(0, slashInx);

            try {
               File fout = new File(joinPath(fdir, fpath, File.separator));
               return fout.getAbsolutePath() + subPart;
            } catch (Exception e) {
            }
         }
      }

      return null;
   }

   /**
    * Like resolveFilePath, but with '/' separators. With a base, the joined URI is kept unchecked
    * when the book has no name, and otherwise only if a stream to it opens. Next the book's folder
    * is tried, and finally the link itself is returned, so the result is never null.
    */
   private String resolveUrl(String linkPath) {
      String subAdd = this.getSubAddress(linkPath);
      String subPart = "";
      String fpath = linkPath;
      if (subAdd != null) {
         subPart = "#" + subAdd;
         fpath = getBaseAddress(linkPath);
      }

      fpath = replaceAll(fpath, "\\", "/");
      fpath = replaceAll(fpath, File.separator, "/");
      String base = this.getSheet().getBook().getHyperlinkBase();
      if (base != null) {
         base = replaceAll(base, "\\", "/");
         base = replaceAll(base, File.separator, "/");
         String uri = joinPath(base, fpath, "/");
         if (this.getSheet().getBook().getName() == null) {
            return uri + subPart;
         }

         // keep the base-relative address only if it can be opened
         try {
            URL url = new URL(uri);
            InputStream testit = url.openStream();
            if (testit != null) {
               testit.close();
               return uri + subPart;
            }
         } catch (Exception e) {
         }
      }

      String fname = this.getSheet().getBook().getName();
      if (fname != null) {
         fname = replaceAll(fname, "\\", "/");
         fname = replaceAll(fname, File.separator, "/");
         int slashInx = fname.lastIndexOf("/");
         if (slashInx >= 0) {
            String fdir = fname.substring(0, slashInx);
            return joinPath(fdir, fpath, "/") + subPart;
         }
      }

      return fpath + subPart;
   }

   static SheetHyperlink read(BinaryReader reader, SheetImpl sheet) throws Exception {
      SheetHyperlink link = new SheetHyperlink();
      link.parse(reader);
      sheet.addHyperlink(link, false);
      return link;
   }

   /**
    * Reads the layout writeRecords produces: inclusive row bounds, then column bounds, the twenty
    * suffix bytes, a flag word, then parts chosen by flag bits. Bit 256 is checked before bit 1,
    * and any bit 8 location is read last. No tooltip is read, so it is reset to null.
    */
   void parse(BinaryReader reader) throws Exception {
      String path = null;
      int nf = -1;
      int rowStart = reader.readUShort();
      int rowEnd = reader.readUShort();
      int colStart = reader.readUShort();
      int colEnd = reader.readUShort();
      reader.skipBytes(20);
      int linkFlags = reader.readInt();
      String msg1 = null;
      // Bit 4 or bit 16 announces a counted UTF-16 string, which is read only to move past it.
      if ((linkFlags & 20) != 0) {
         msg1 = readUtf16String(reader, -1);
      }

      if ((linkFlags & 256) != 0) {
         nf = 5;
         path = readUtf16String(reader, -1);
         path = replaceAll(path, "\\", File.separator);
         path = replaceAll(path, "/", File.separator);
      } else if ((linkFlags & 1) != 0) {
         long guid0 = reader.readInt() & 0xffffffffL;
         int hal;
         if (guid0 == 771L) {
            // file path link
            if ((linkFlags & 2) == 0) {
               nf = 4;
            } else {
               nf = 3;
            }

            // The twelve skipped bytes are the rest of the header writeHyperlink writes after 771;
            // the ushort that follows is its parent-step count.
            reader.skipBytes(12);
            hal = reader.readUShort();
            path = readString8(reader, -1);
            // Skips the fixed word and the five zeros that follow the 8-bit name.
            reader.skipBytes(24);
            int ufl = reader.readInt();
            // A non-zero word announces a UTF-16 copy: a byte length, a 2-byte field, then the
            // characters with no terminator. A non-empty copy replaces the 8-bit name.
            if (ufl != 0) {
               int length = reader.readInt();
               length /= 2;
               reader.skipBytes(2);
               String ufPath = readUtf16String(reader, length);
               if (ufPath != null && ufPath.length() > 0) {
                  path = ufPath;
               }
            }

            // Undoes stripParentRefs: a count of 2 with 'data\\a.xls' gives '..\\..\\data\\a.xls'.
            if (hal > 0) {
               String prefix = "";

               while(hal > 0) {
                  --hal;
                  prefix = prefix + "..\\";
               }

               path = prefix + path;
            }

            path = replaceAll(path, "\\", File.separator);
            path = replaceAll(path, "/", File.separator);
         } else if (guid0 == 2045430240L) {
            // URL link
            if ((linkFlags & 2) == 0) {
               nf = 2;
            } else {
               nf = 1;
            }

            reader.skipBytes(12);
            // The byte length includes a 2-byte terminator. For 'abc', writeRecords stores 8, so
            // four units are read and the NUL ends the string.
            hal = reader.readInt();
            hal /= 2;
            path = readUtf16String(reader, hal);
            path = replaceAll(path, "\\", "/");
            path = replaceAll(path, File.separator, "/");
         }
      }

      // Without a file or URL part, this is a type 0 link; otherwise it is appended after '#',
      // where getSubAddress and getBaseAddress later split it.
      if ((linkFlags & 8) != 0) {
         if (path == null) {
            nf = 0;
            path = readUtf16String(reader, -1);
         } else {
            path = path + "#" + readUtf16String(reader, -1);
         }
      }

      // Rgn takes x before y, with an exclusive far corner.
      this.add(colStart, rowStart, colEnd + 1, rowEnd + 1);
      this.type = nf;
      this.linkString = path;
      this.toolTip = null;
   }

   /**
    * Skips a 2-byte field, reads the bounds and a NUL-terminated UTF-16 string, and adds a link
    * only when the string is non-empty.
    */
   static void readPlainText(BinaryReader reader, SheetImpl dst) throws Exception {
      reader.skipBytes(2);
      int rowStart = reader.readUShort();
      int rowEnd = reader.readUShort();
      int colStart = reader.readUShort();
      int colEnd = reader.readUShort();
      StringBuffer nameBuff = new StringBuffer();

      for(char ch = (char)reader.readUShort(); ch != 0; ch = (char)reader.readUShort()) {
         nameBuff.append(ch);
      }

      String urlStr = nameBuff.toString();
      if (urlStr != null && urlStr.length() > 0) {
         dst.addHyperlinkRange(rowStart, colStart, rowEnd, colEnd, urlStr, false);
      }

   }

   /**
    * A negative length writes a count of length+1, the characters and a NUL, matching
    * readUtf16String with -1. A positive length writes only that many characters and must not
    * exceed str.length().
    */
   private void writeUnicode(DataWriter writer, String str, int length) throws Exception {
      boolean inferLength = false;
      if (length < 0) {
         inferLength = true;
      }

      if (length <= 0) {
         length = str.length();
         writer.writeInt(length + 1);
      }

      for(int i = 0; i < length; ++i) {
         writer.writeShort((short)str.charAt(i));
      }

      if (inferLength) {
         writer.writeShort((short)0);
      }

   }

   /**
    * The byte cast keeps only the low 8 bits of each character; writeHyperlink also writes a full
    * UTF-16 copy, which parse prefers.
    */
   private void writeBytes(DataWriter writer, String str, int length) throws Exception {
      boolean inferLength = false;
      if (length < 0) {
         inferLength = true;
      }

      if (length <= 0) {
         length = str.length();
         writer.writeInt(length + 1);
      }

      for(int i = 0; i < length; ++i) {
         writer.writeByte((byte)str.charAt(i));
      }

      if (inferLength) {
         writer.writeByte((byte)0);
      }

   }

   private void writeUnicode(DataWriter writer, String str) throws Exception {
      this.writeUnicode(writer, str, -1);
   }

   private void writeBytes(DataWriter writer, String str) throws Exception {
      this.writeBytes(writer, str, -1);
   }

   /**
    * Only types 2 and 4 are counted. The separator is taken from the third character, so '../' and
    * '..\\' both work, and a path starting with '..' needs at least three characters. Example:
    * '../../a.xls' gives 2, and 'a/../b' gives 0.
    */
   private int countParentRefs(String path) {
      int recno = 0;
      if (this.type == 4 || this.type == 2) {
         int startNext = path.indexOf("..");
         if (startNext == 0) {
            String match = "..".concat(String.valueOf(path.charAt(2)));

            do {
               ++recno;
               int nextPos = 3;
               path = path.substring(nextPos);
               startNext = path.indexOf(match);
            } while(startNext == 0);
         }
      }

      return recno;
   }

   /**
    * Uses the same loop as countParentRefs and removes exactly the counted steps, so the two must
    * change together. Example: '../../a.xls' becomes 'a.xls'.
    */
   private String stripParentRefs(String path) {
      if (this.type == 4 || this.type == 2) {
         int startNext = path.indexOf("..");
         if (startNext == 0) {
            String match = "..".concat(String.valueOf(path.charAt(2)));

            do {
               int nextPos = 3;
               path = path.substring(nextPos);
               startNext = path.indexOf(match);
            } while(startNext == 0);
         }
      }

      return path;
   }

   /**
    * Writes the file part that parse reads after the leading word 771: three more header words, a
    * step count, the name as counted 8-bit text, a word and five zeros, then a UTF-16 copy.
    * External names keep their steps in the text, with a count of 0. For 'a.xls', the copy is
    * announced by 16 and 10, then the 2-byte value 3 and ten bytes.
    */
   private void writeHyperlink(DataWriter writer, String str, boolean isExternal) throws Exception {
      writer.writeInt(771);
      writer.writeInt(0);
      writer.writeInt(192);
      writer.writeInt(1174405120);
      if (isExternal) {
         writer.writeShort((short)0);
      } else {
         writer.writeShort((short)this.countParentRefs(str));
         str = this.stripParentRefs(str);
      }

      this.writeBytes(writer, str);
      writer.writeInt(-559022081);

      for(int i = 0; i < 5; ++i) {
         writer.writeInt(0);
      }

      int fnlen = str.length();
      writer.writeInt(2 * fnlen + 6);
      writer.writeInt(2 * fnlen);
      writer.writeShort((short)3);
      this.writeUnicode(writer, str, fnlen);
   }

   /**
    * Text after the last '#', or null when there is no '#' or nothing follows it.
    */
   private String getSubAddress(String path) {
      int inx = path.lastIndexOf("#");
      if (inx < 0) {
         return null;
      } else {
         String result = path.substring(inx + 1);
         return result.length() < 1 ? null : result;
      }
   }

   /**
    * Text before the last '#', the whole path when there is none, and null when '#' comes first.
    */
   static String getBaseAddress(String path) {
      int inx = path.lastIndexOf("#");
      if (inx < 0) {
         return path;
      } else {
         String result = path.substring(0, inx);
         return result.length() < 1 ? null : result;
      }
   }

   /**
    * Each rectangle gets its own record with the full body, with bounds converted back to
    * inclusive in parse's order. The flags let parse restore the type: bit 2 marks types 1 and 3,
    * bit 1 comes with every file or URL part, and bit 8 adds a location. Unknown types write no
    * flag word.
    */
   void writeRecords(DataWriter writer) throws Exception {
      for(int rectIndex = 0; rectIndex < this.getNrRects(); ++rectIndex) {
         writer.beginRecord((short)440);
         Bounds rect = this.getRect(rectIndex);
         writer.writeShort((short)rect.top);
         writer.writeShort((short)(rect.bottom - 1));
         writer.writeShort((short)rect.left);
         writer.writeShort((short)(rect.right - 1));
         writer.writeBytes(rectSuffix);
         String subAdd = null;
         int fl = 0;
         switch(this.type) {
         case 0:
            // A '[file]' prefix becomes a file part plus the rest as a location, which parse reads
            // back as type 3 or 4 joined by '#'. An existing file gets flags 9 and counted steps;
            // otherwise the flags are 11 and the name is kept whole.
            String bname = this.getBracketed(this.linkString);
            if (bname != null) {
               boolean isExternal = !this.isExistingFile(bname);
               fl = isExternal ? 3 : 1;
               fl |= 8;
               writer.writeInt(fl);
               this.writeHyperlink(writer, bname, isExternal);
               this.writeUnicode(writer, this.stripBracket(this.linkString));
            } else {
               fl = 8;
               writer.writeInt(fl);
               this.writeUnicode(writer, this.linkString);
            }
            break;
         case 1:
         case 2:
            fl = this.type == 1 ? 3 : 1;
            writer.writeInt(fl);
            // parse reads the first of these four words as its leading word and skips the other
            // twelve bytes; the length that follows covers the text and its terminator.
            writer.writeInt(2045430240);
            writer.writeInt(298760953);
            writer.writeInt(-1442807156);
            writer.writeInt(195644160);
            int urlLen = this.linkString.length();
            writer.writeInt((urlLen + 1) * 2);
            this.writeUnicode(writer, this.linkString, urlLen);
            writer.writeShort((short)0);
            break;
         case 3:
         case 4:
            // A sub-address adds bit 8 and is written after the base path as a location.
            subAdd = this.getSubAddress(this.linkString);
            if (subAdd == null) {
               fl = this.type == 3 ? 3 : 1;
               writer.writeInt(fl);
               this.writeHyperlink(writer, this.linkString, this.type == 3);
            } else {
               fl = this.type == 3 ? 3 : 1;
               fl |= 8;
               writer.writeInt(fl);
               this.writeHyperlink(writer, getBaseAddress(this.linkString), this.type == 3);
               this.writeUnicode(writer, subAdd);
            }
            break;
         case 5:
            // 259 is 256|3, and parse checks bit 256 first, so this reads back as type 5.
            writer.writeInt(259);
            this.writeUnicode(writer, this.linkString);
         }

         writer.endRecord();
         // the native reader takes the tip's record only in 13, where code 1 stands for it
         if (this.toolTip != null && (!writer.useInput || writer.lastRecordId == 13)) {
            // Written once per rectangle: its own id again, the inclusive bounds, and the
            // NUL-terminated UTF-16 text.
            writer.beginRecord((short)2048);
            writer.writeShort((short)2048);
            writer.writeShort((short)rect.top);
            writer.writeShort((short)(rect.bottom - 1));
            writer.writeShort((short)rect.left);
            writer.writeShort((short)(rect.right - 1));

            for(int i = 0; i < this.toolTip.length(); ++i) {
               writer.writeShort((short)this.toolTip.charAt(i));
            }

            writer.writeShort((short)0);
            writer.endRecord();
         }
      }

   }

   /**
    * Folds each pair into one code: 0 gives 0, 1 and 2 give 1, 3 and 4 give 2, 5 gives 3, and
    * anything else gives -1.
    */
   int getTypeCode() {
      switch(this.type) {
      case 0:
         return 0;
      case 1:
      case 2:
         return 1;
      case 3:
      case 4:
         return 2;
      case 5:
         return 3;
      default:
         return -1;
      }
   }

   public int getType() {
      return this.type;
   }

   /**
    * Uses the first '[' and the first ']', with at least one character between them. '[B.xls]S!A1'
    * gives 'B.xls', while '[]A1', or a ']' before the '[', gives null.
    */
   private String getBracketed(String str) {
      int bracketStart = str.indexOf("[");
      if (bracketStart < 0) {
         return null;
      } else {
         int bracketEnd = str.indexOf("]");
         return bracketEnd >= 0 && bracketEnd - bracketStart > 1 ? str.substring(bracketStart + 1, bracketEnd) : null;
      }
   }

   /**
    * '[B.xls]S!A1' gives 'S!A1'; without a bracketed name, str is returned as is.
    */
   private String stripBracket(String str) {
      String bracketed = this.getBracketed(str);
      return bracketed == null ? str : str.substring(str.indexOf("]") + 1);
   }

   /**
    * A null path or any exception gives false.
    */
   private boolean isExistingFile(String str) {
      try {
         String path = this.resolveFilePath(str);
         if (path == null) {
            return false;
         }

         File fil = new File(path);
         if (fil != null && fil.exists()) {
            return true;
         }
      } catch (Exception e) {
      }

      return false;
   }

   /**
    * Types 2 and 4 are resolved against the book, with type 4 falling back to the raw string;
    * types 1 and 3 only get their separators normalised. A type 0 '[file]' link shows the absolute
    * file path in brackets when the file exists, and otherwise normalised separators. All other
    * cases return linkString.
    */
   public String getDisplayString() {
      String bname;
      String path;
      switch(this.type) {
      case 0:
         path = this.getBracketed(this.linkString);
         if (path != null) {
            if (this.isExistingFile(path)) {
               bname = this.stripBracket(this.linkString);
               path = this.resolveFilePath(path);
               return "[" + path + "]" + bname;
            }

            path = this.linkString;
            path = replaceAll(path, "\\", File.separator);
            path = replaceAll(path, "/", File.separator);
            return path;
         }
         break;
      case 1:
         path = this.linkString;
         path = replaceAll(path, File.separator, "/");
         path = replaceAll(path, "\\", "/");
         return path;
      case 2:
         path = this.resolveUrl(this.linkString);
         return path;
      case 3:
         path = this.linkString;
         path = replaceAll(path, "\\", File.separator);
         path = replaceAll(path, "/", File.separator);
         return path;
      case 4:
         path = this.resolveFilePath(this.linkString);
         return path == null ? this.linkString : path;
      }

      return this.linkString;
   }

   public String getLinkString() {
      return this.linkString;
   }

   /**
    * Covers only the first rectangle, turning its exclusive far corner back into the inclusive
    * last row and column.
    */
   public String getRange() {
      if (this.getNrRects() == 0) {
         return null;
      } else {
         TextBuffer str = new TextBuffer();
         str.clear();
         Bounds rect = this.getRect(0);
         VersionInfo.formatRange(this.getSheet(), rect.top, rect.left, rect.bottom - 1, rect.right - 1, true, true, true, true, false, str);
         return str.toString();
      }
   }

   public String getToolTipString() {
      return this.toolTip;
   }

   /**
    * Sets linkString on each rectangle's top-left cell whose text is empty. It does nothing
    * without a sheet and swallows any exception.
    */
   void applyTextToCells() {
      try {
         Sheet theSheet = this.getSheet();
         if (theSheet != null) {
            int nrLinks = this.getNrRects();

            for(int i = 0; i < nrLinks; ++i) {
               Bounds cellRect = this.getRect(i);
               String val = theSheet.getText(cellRect.top, cellRect.left);
               if (val == null || val.length() < 1) {
                  theSheet.setText(cellRect.top, cellRect.left, this.linkString);
               }
            }

         }
      } catch (Exception e) {
      }
   }

   protected void onUpdate() {
      super.onUpdate();
      this.applyTextToCells();
   }

   /**
    * The cast requires every hyperlink of the sheet to be a SheetHyperlink; a null array writes
    * nothing.
    */
   static void writeAll(DataWriter writer, SheetImpl sheet) throws Exception {
      Hyperlink[] links = sheet.getHyperlinks();
      if (links != null) {
         for(int i = 0; i < links.length; ++i) {
            SheetHyperlink link = (SheetHyperlink)links[i];
            link.writeRecords(writer);
         }

      }
   }

   public String toString() {
      return super.toString();
   }

   /**
    * parse clears the tooltip, so set it after parsing.
    */
   void setToolTipString(String tip) {
      this.toolTip = tip;
   }
}
