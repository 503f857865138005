/*
 * Holds a small mutable record of a type code, row, column, dirty flag and optional text, read
 * either as a classified entry or, through a second set of accessors, as a fill with pattern,
 * colors and an automatic flag. Type codes split into ranges: 0 empty, 1 number, 2 to 49
 * reference, 51 to 64 operator, 65 to 88 function, and 89 text. The fill accessors read the same
 * fields, so the gradient codes are the operator codes. The row, col and type setters clear the
 * dirty flag and report a change when the value differs or the entry was dirty, while update
 * compares all four numeric fields at once. A static Guid table, built on the first initTable or
 * indexOf call, maps Guid keys to reference and function codes by array position.
 */
package com.f1j.paint;

import com.calnodor.util.Guid;
import com.calnodor.util.Obj;

public class ClipHelper extends Obj {
   private int row;
   private int col;
   private int type;
   /**
    * Besides its fill meaning as the automatic flag, dirty forces the next setRow, setType or
    * setCol to report a change even when the value is unchanged, and each of those setters clears
    * it.
    */
   private boolean dirty;
   private String text;
   /**
    * Indexed by type code: a non-null slot at position i means indexOf returns i for a matching
    * key. Slots 0, 1 and 50 to 64 hold no entry, so apart from the fallback 0 only reference and
    * function codes can come back.
    */
   public static Guid table[] = null;
   
   /**
    * Starts as a dirty entry of type 1 with row 1 and col 0, because setDirty(true) resets those
    * fields through update; text stays null.
    */
   public ClipHelper() {
      setDirty(true);
   }
   
   /**
    * Fields start at 0 and false, so update assigns when any argument differs from those and
    * otherwise leaves fields that already match; text stays null.
    */
   public ClipHelper(int _type, int _row, int _col, boolean _dirty) {
      update(_type, _row, _col, _dirty);
   }
   
   /**
    * Copies every field including text; the String is shared, which is harmless because Java
    * strings are immutable.
    */
   public void copyFrom(ClipHelper cp) {
      row = cp.row;
      col = cp.col;
      type = cp.type;
      dirty = cp.dirty;
      text = cp.text;
   }
   
   /**
    * Compares by cp's category, checking only the fields that matter to it: numbers by row alone,
    * references and operators by type, row and col, functions by type alone, and text by string
    * content. For example, two numbers with row 5 and different cols are equivalent. An entry
    * whose type is in no category, such as 50, is equivalent to nothing, itself included.
    */
   public boolean isEquivalent(ClipHelper cp) {
      if (cp.isEmpty()) return isEmpty();
      if (cp.isNumber()) return (isNumber() && (row == cp.row));
      if (cp.isRef()) return (isRef() && (type == cp.type) && (row == cp.row) && (col == cp.col));
      if (cp.isOperator()) return (isOperator() && (type == cp.type) && (row == cp.row) && (col == cp.col));
      if (cp.isFunc()) return (isFunc() && (type == cp.type));
      // isText guarantees text is non-null here, so equals cannot throw; the reference check
      // covers a shared string first.
      if (cp.isText()) return (isText() && ((text == cp.text) || text.equals(cp.text)));
      return false;
   }
   
   /**
    * Unlike isEquivalent, requires every field to match, dirty included; text matches when both
    * are null or equal by content.
    */
   public boolean isSameAs(ClipHelper cp) {
      return ((row == cp.row) && (col == cp.col) && (type == cp.type) && (dirty == cp.dirty) && ((text == cp.text) || (text != null && text.equals(cp.text))));
   }
   
   /**
    * Builds the table if needed, then scans it from the start and returns the first slot whose
    * Guid matches key, skipping null slots.
    */
   public static int indexOf(Guid key) {
      int i;
      Guid g;
      
      initTable();

      for (i = 0; i < table.length; i++) {
         g = table[i];
         if (g != null && g.matches(key)) {
            return i;
         }
      }
      // A miss falls back to 0, which is also the empty type code; slot 0 is null, so it never
      // matches on its own.
      return 0;
   }

   public int getRow() { return row; }
   public int getType() { return type; }
   public String getText() { return text; }
   public int getCol() { return col; }   
   
   // lazily builds the type-index table; unused slots stay null
   public static void initTable() {
      // The null check makes building happen once; later calls keep the existing array.
      if (table == null) {
         // 89 slots cover codes 0 to 88; the text code 89 has no slot.
         table = new Guid[89];
      
         table[0] = null;
         table[1] = null;

         table[2] = new Guid( -1574573966, 58699, 7504, 41, 115, 112, 58, 34, 28, 77, 195 );
         table[3] = new Guid( -1308444949, 59951, 26473, 138, 126, 170, 104, 81, 152, 183, 89 );
         table[4] = new Guid( 2011608209, 34322, 48407, 113, 214, 49, 14, 23, 118, 208, 38 );
         table[5] = new Guid( 717434189, 7156, 25532, 155, 104, 231, 72, 195, 72, 159, 226 );
         table[6] = new Guid( -1562560886, 40964, 54529, 240, 72, 115, 212, 160, 208, 23, 163 );
         table[7] = new Guid( 1640852348, 58432, 63055, 43, 6, 239, 56, 248, 197, 107, 148 );
         table[8] = new Guid( 843432996, 63492, 26291, 89, 95, 44, 228, 73, 150, 33, 41 );
         table[9] = new Guid( -296910625, 9255, 11513, 127, 44, 241, 210, 204, 71, 140, 140 );
         table[10] = new Guid( 266726868, 62702, 23342, 93, 45, 32, 61, 170, 39, 165, 62 );
         table[11] = new Guid( 241894294, 54929, 14167, 132, 123, 212, 121, 51, 229, 84, 127 );
         table[12] = new Guid( -1643384668, 12745, 43654, 61, 60, 42, 182, 73, 216, 156, 85 );
         table[13] = new Guid( 1873618396, 35240, 64335, 193, 121, 173, 253, 121, 158, 64, 180 );
         table[14] = new Guid( 1598241190, 31081, 40194, 117, 235, 19, 209, 21, 85, 255, 238 );
         table[15] = new Guid( -1118529412, 15895, 59552, 243, 248, 253, 204, 127, 140, 186, 230 );
         table[16] = new Guid( -572387619, 49119, 40415, 88, 111, 241, 231, 242, 14, 185, 152 );
         table[17] = new Guid( 352806404, 13388, 49682, 179, 64, 49, 209, 242, 228, 129, 0 );
         table[18] = new Guid( -59231335, 29729, 50006, 36, 206, 1, 160, 142, 100, 236, 187 );
         table[19] = new Guid( 1575961316, 45602, 33507, 73, 60, 57, 107, 2, 187, 223, 95 );
         table[20] = new Guid( 311473663, 41265, 38162, 27, 235, 218, 1, 225, 164, 117, 38 );
         table[21] = new Guid( 1550306983, 20435, 31216, 10, 157, 180, 173, 247, 69, 107, 145 );
         table[22] = new Guid( 1182814584, 28670, 59874, 215, 226, 245, 74, 108, 47, 238, 73 );
         table[23] = new Guid( 204394039, 36713, 48850, 197, 223, 63, 251, 79, 107, 205, 185 );
         table[24] = new Guid( -1447824953, 59422, 41489, 186, 145, 43, 221, 7, 184, 46, 170 );
         table[25] = new Guid( 1250642660, 21572, 9921, 43, 62, 241, 160, 76, 128, 66, 235 );
         table[26] = new Guid( -529304895, 30437, 53698, 252, 151, 42, 150, 9, 34, 219, 154 );
         table[27] = new Guid( 213184937, 59328, 7038, 49, 62, 117, 80, 212, 193, 189, 44 );
         table[28] = new Guid( -1597820123, 21190, 38651, 72, 77, 146, 59, 232, 227, 34, 134 );
         table[29] = new Guid( 746660491, 23066, 40539, 249, 159, 3, 200, 68, 113, 48, 139 );
         table[30] = new Guid( -395792884, 51999, 63806, 200, 193, 34, 186, 102, 91, 103, 210 );
         table[31] = new Guid( 1841335791, 32830, 61279, 155, 236, 224, 122, 54, 59, 43, 220 );
         table[32] = new Guid( 312528153, 61406, 5084, 129, 14, 78, 240, 12, 26, 24, 183 );
         table[33] = new Guid( 1707183715, 26201, 18472, 73, 33, 27, 62, 173, 161, 101, 64 );
         table[34] = new Guid( 1568229422, 8126, 38239, 123, 96, 142, 64, 164, 237, 214, 85 );
         table[35] = new Guid( 1666165301, 32239, 46510, 209, 131, 199, 37, 144, 52, 229, 1 );
         table[36] = new Guid( -45128924, 19793, 15994, 31, 146, 14, 240, 58, 173, 207, 140 );
         table[37] = new Guid( -308653064, 63728, 30124, 137, 30, 237, 159, 163, 78, 92, 214 );
         table[38] = new Guid( 264072509, 26450, 56543, 57, 5, 146, 253, 119, 74, 117, 179 );
         table[39] = new Guid( -1257713076, 25012, 23996, 48, 135, 151, 124, 165, 209, 231, 114 );
         table[40] = new Guid( 160212546, 59264, 41100, 184, 157, 151, 75, 232, 94, 92, 221 );
         table[41] = new Guid( -1116374583, 65408, 18715, 152, 211, 152, 113, 148, 16, 204, 1 );
         table[42] = new Guid( -1650745, 24392, 42230, 19, 146, 197, 253, 8, 45, 238, 110 );
         table[43] = new Guid( 1860412000, 38653, 52344, 24, 214, 188, 102, 8, 151, 97, 235 );
         table[44] = new Guid( -1087253015, 4074, 9888, 83, 157, 159, 207, 240, 201, 21, 219 );
         table[45] = new Guid( 329339845, 47948, 269, 177, 177, 162, 238, 25, 69, 193, 181 );
         table[46] = new Guid( 819810523, 50469, 12472, 234, 183, 162, 195, 111, 149, 39, 37 );
         table[47] = new Guid( -722205251, 43921, 24054, 6, 62, 194, 212, 209, 93, 70, 1 );
         table[48] = new Guid( -1848109196, 1590, 56260, 74, 198, 34, 43, 122, 99, 97, 190 );
         table[49] = new Guid( 1488479794, 12871, 4601, 46, 78, 229, 230, 176, 191, 169, 255 );
         table[50] = null;
         table[51] = null;
         table[52] = null;
         table[53] = null;
         table[54] = null;
         table[55] = null;
         table[56] = null;
         table[57] = null;
         table[58] = null;
         table[59] = null;
         table[60] = null;
         table[61] = null;
         table[62] = null;
         table[63] = null;
         table[64] = null;
         table[65] = new Guid( -1545834085, 57377, 44522, 26, 104, 61, 59, 22, 154, 244, 173 );
         table[66] = new Guid( 1584293674, 62157, 39165, 32, 108, 65, 84, 76, 25, 39, 2 );
         table[67] = new Guid( -1337550403, 17798, 44845, 81, 218, 155, 98, 245, 62, 135, 34 );
         table[68] = new Guid( -78713192, 42767, 56754, 97, 82, 173, 65, 128, 32, 199, 71 );
         table[69] = new Guid( -349365159, 40978, 28245, 109, 153, 43, 200, 12, 217, 114, 147 );
         table[70] = new Guid( -220506563, 27225, 19692, 230, 206, 35, 61, 47, 156, 125, 62 );
         table[71] = new Guid( 1779180445, 64258, 5965, 122, 102, 13, 88, 139, 25, 250, 239 );
         table[72] = new Guid( 1251508164, 4428, 62137, 199, 171, 120, 63, 158, 159, 204, 127 );
         table[73] = new Guid( -551170859, 53464, 6930, 21, 94, 139, 113, 252, 97, 121, 220 );
         table[74] = new Guid( 1616179486, 53208, 57532, 94, 73, 190, 41, 127, 81, 3, 75 );
         table[75] = new Guid( -926732011, 18485, 16290, 140, 213, 72, 84, 245, 226, 61, 149 );
         table[76] = new Guid( 402242934, 43297, 52662, 13, 41, 78, 176, 192, 250, 243, 246 );
         table[77] = new Guid( -986833859, 48585, 43000, 240, 94, 65, 192, 54, 78, 39, 217 );
         table[78] = new Guid( -777016090, 61497, 7988, 21, 33, 174, 192, 1, 248, 217, 102 );
         table[79] = new Guid( -34250930, 49292, 60042, 96, 156, 222, 60, 241, 42, 224, 56 );
         table[80] = new Guid( -1745929755, 26191, 30753, 249, 127, 139, 130, 34, 233, 187, 1 );
         table[81] = new Guid( 1321392410, 17786, 4411, 217, 129, 58, 104, 151, 169, 235, 204 );
         table[82] = new Guid( 387203280, 22157, 50973, 116, 61, 32, 204, 134, 208, 132, 176 );
         table[83] = new Guid( 1877744063, 47207, 26136, 176, 77, 81, 223, 29, 214, 26, 60 );
         table[84] = new Guid( 1348379443, 48127, 24113, 245, 21, 175, 59, 127, 151, 75, 95 );
         table[85] = new Guid( 308381430, 34238, 18811, 151, 37, 7, 110, 245, 137, 16, 131 );
         table[86] = new Guid( 2106785153, 3656, 56375, 57, 226, 36, 150, 167, 7, 134, 19 );
         table[87] = new Guid( 159666045, 41418, 25411, 242, 34, 117, 60, 138, 110, 209, 8 );
         table[88] = new Guid( 2013937533, 12709, 11096, 155, 38, 92, 37, 42, 144, 205, 146 );
      }
   }
   
   public boolean isDirty() { return dirty; }
   /**
    * Operator codes 51 to 64 are the same range the fill view calls gradients.
    */
   public static boolean isOperatorType(int t) { return ((t >= 51)&&(t <= 64)); }
   public boolean isOperator() { return isOperatorType(type); }
   public boolean isEmpty() { return (type == 0); }
   /**
    * Code 50 lies between the reference and operator ranges and belongs to no category.
    */
   public static boolean isRefType(int t) { return ((t >= 2)&&(t <= 49)); }
   public static boolean isFuncType(int t) { return ((t >= 65)&&(t <= 88)); }
   public static boolean isTextType(int t) { return (t == 89); }
   public static boolean isFuncOrTextType(int t) { return (isFuncType(t) || isTextType(t)); }
   public boolean isRef() { return isRefType(type); }
   public boolean isNumber() { return (type == 1); }
   public boolean isFunc() { return isFuncType(type); }
   /**
    * Type 89 counts as text only while text is set, so an entry given type 89 through setType with
    * no string is neither text nor func-or-text.
    */
   public boolean isText() { return (isTextType(type) && (text != null)); }
   public boolean isFuncOrText() { return (isFunc() || isText()); }   

   /**
    * Returns true when any of type, row, col or dirty differs from the arguments, and assigns all
    * four only then. Text is never touched, so a text entry keeps its string after update.
    */
   public boolean update(int _type, int _row, int _col, boolean _dirty) {
      boolean retval = ((type != _type) || (row != _row) || (col != _col) || (dirty != _dirty));
      
      if (retval) {
         type = _type;
         row = _row;
         col = _col;
         dirty = _dirty;
      }
   
      return retval;
   }

   /**
    * Setting true also resets the entry to type 1, row 1, col 0, the state of a new instance.
    * Setting false only clears the flag and keeps the other fields. Because dirty is assigned
    * first, update's comparison turns on the other three fields.
    */
   public void setDirty(boolean _dirty) { 
      dirty = _dirty;
      if (_dirty) {
         update(1, 1, 0, _dirty);
      }
   }
   
   /**
    * For example, with row 3 and dirty true, setRow(3) returns true and clears dirty; a second
    * setRow(3) returns false.
    */
   public boolean setRow(int _row) { 
      boolean retval = (row != _row || dirty);
      dirty = false;
      row = _row;
      return retval;
   }
   /**
    * Same change rule as setRow: a changed value or a pending dirty flag.
    */
   public boolean setType(int _type) {
      boolean retval = (type != _type || dirty);
      dirty = false;
      type = _type;
      return retval;
   }
   public boolean setCol(int _col) {
      boolean retval = (col != _col || dirty);
      dirty = false;
      col = _col;
      return retval;
   }
   /**
    * Returns whether the entry changed. Null turns the entry empty through setType(0) and leaves
    * the old string in text. A string equal to the current text of a text entry returns false and
    * keeps the dirty flag. Anything else sets type 89, clears dirty and stores s.
    */
   public boolean setText(String s) {
      if (s == null) {
         return setType(0); // turn it to empty if there's no text
      }
      if (isText() && s.equals(text)) return false;
      setType(89);
      text = s;
      return true;
   }
   
   public String toString() { return super.toString(); }
   /**
    * The listed codes are exactly 55 through 64, so this agrees with isCompositeGradient.
    */
   public boolean isSpecialOperator() {
      return isOperator() && 
             ((type == 55) ||
              (type == 56) ||
              (type == 57) ||
              (type == 58) ||
              (type == 59) ||
              (type == 60) ||
              (type == 61) ||
              (type == 62) ||
              (type == 64) ||
              (type == 63));
   }
   
   /**
    * Only reference entries swap; other types keep row and col as they are.
    */
   public void swapRowCol() {
      if (isRef()) {
         int t = col;
         col = row;
         row = t;
      }
   }

   // As a fill: the type is the pattern (0 none, 1 solid), the row the foreground color, the col
   // the background color, and dirty marks an automatic fill.

   public int getPattern() { return type; }
   /**
    * Goes through setType, so it clears the automatic flag and drops the change result.
    */
   public void setPattern(int pattern) { setType(pattern); }
   public int getForeground() { return row; }
   public int getForeColor() { return row; }
   public int getColor() { return row; }
   public int getColorIndex() { return row; }
   public void setForeground(int color) { setRow(color); }
   public void setColor(int color) { setRow(color); }
   public int getBackground() { return col; }
   public int getBackColor() { return col; }
   public void setBackground(int color) { setCol(color); }
   /**
    * The automatic flag is the dirty field, so any setPattern, setForeground or setBackground call
    * turns an automatic fill manual.
    */
   public boolean isAuto() { return dirty; }
   public boolean isAutomatic() { return dirty; }
   /**
    * Turning automatic on resets the fill to solid, foreground 1, background 0; turning it off
    * keeps the current colors.
    */
   public void setAutomatic(boolean auto) { setDirty(auto); }
   /**
    * Assigns all four fields together through update, so set(p, f, b, true) keeps the given
    * colors, whereas setAutomatic(true) would replace them.
    */
   public void set(int pattern, int foreground, int background, boolean auto) { update(pattern, foreground, background, auto); }
   public boolean isNone() { return type == 0; }
   public boolean isTransparent() { return type == 0; }
   public boolean isFilled() { return type != 0; }
   public boolean isSolid() { return type == 1; }
   /**
    * Stores a texture name as text type 89; null makes the fill empty.
    */
   public void setPatternName(String name) { setText(name); }
   // Patterns 51 to 54 are gradients one paint can draw; 55 to 64 are composed of several. A
   // pattern named by setPatternName is a texture image.
   public boolean isGradient() { return type >= 51 && type <= 64; }
   /**
    * These codes are also the ones isSpecialOperator tests.
    */
   public boolean isCompositeGradient() { return type >= 55 && type <= 64; }
   public boolean isTexture() { return isText(); }
   /**
    * True for types 51 to 64, or for type 89 with a name; solid and empty fills are not custom.
    */
   public boolean isCustom() { return isGradient() || isTexture(); }
   /**
    * Returns the stored string whatever the type, so after setPatternName(null) the type is 0 but
    * the previous name is still returned.
    */
   public String getTextureName() { return text; }
   public boolean isNoFill() { return type == 0; }
   /**
    * The cast keeps the low 16 bits; the codes classified here, 0 to 89, fit unchanged.
    */
   public short getFillMode() { return (short) type; }
   public void setFillMode(short mode) { setType(mode); }
}
