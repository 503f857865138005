/*
 * Records one book that formulas refer to outside their own, either by open book object or by
 * name, along with the sheet names, defined names and extra books tied to it. The engine supplies
 * the case-insensitive comparisons, the open-book cache and the list of external references.
 * resolveBook reconnects the record to an open book and, when the sheet count has changed, remaps
 * the sheet indexes of every reference to this book before it resolves the names. getOrAddSheet
 * and getOrAddName build the lists by lookup or append, and setNewIndexToUnused marks this record
 * and both lists unused.
 */
package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Obj;
import com.calnodor.util.ObjArray;

class ExternalBookRef extends IndexObj
{
   CalcEngine engine;
   /**
    * Never null, because setName stores null as the empty string.
    */
   private String name = "";
   boolean isAddIn;
   boolean isLocal;
   BookImpl book;
   ObjArray sheets = new ObjArray();
   ObjArray names = new ObjArray();
   ObjArray books = new ObjArray();


   public Obj clone( CopyInfo info ) throws F1Exception
   {
      ExternalBookRef clone = new ExternalBookRef(engine);
      clone.copy(this, info);
      return clone;
   }

   /**
    * Returns 0 for equal and 1 otherwise, never a negative value. Both records must have the same
    * add-in flag and the same book object; the names are compared, ignoring case, only when that
    * book is null. After that the sheet lists must match entry by entry.
    */
   public int compare( Obj other )
   {
      ExternalBookRef that = (ExternalBookRef) other;
      if (this.isAddIn == that.isAddIn && this.book == that.book &&
          ((book != null) || engine.group.equalsSafeIgnoreCase(name, that.name)))
      {
         int count = getSheetCount();
         if (count != that.getSheetCount())
            return 1;
         for (int ii = 0; ii < count; ++ii)
            if (!getSheetEntry(ii).equals(that.getSheetEntry(ii)))
               return 1;
         return 0;
      }
      return 1;
   }

   /**
    * The sheet and name lists are copied through their own copy, while the books list receives the
    * same book objects rather than copies.
    */
   public void copy( Obj obj, CopyInfo info ) throws F1Exception
   {
      ExternalBookRef that = (ExternalBookRef) obj;
      this.sheets.copy(that.sheets, info);
      this.names.copy(that.names, info);
      int size = that.books.getSize();
      this.books.setSize(size, true);
      for (int ii = size; --ii >= 0;)
         this.books.setObject(ii, that.books.getObject(ii));
      this.name = that.name;
      this.isAddIn = that.isAddIn;
      this.book = that.book;
   }

   public String getName2()
   {
      // The name of an open book takes precedence over the stored name.
      return book != null ? book.getName() : name;
   }

   public void setName( String value )
   {
      name = value != null ? value : "";
   }

   /**
    * The sheet and name entries are marked too, so they can be given fresh indexes along with this
    * record.
    */
   public void setNewIndexToUnused()
   {
      super.setNewIndexToUnused();
      this.sheets.markAllUnused();
      this.names.markAllUnused();
   }

   /**
      Initializes a new ExternalBookRef.

      @param      engine  The CalcEngine that has constructed this ExternalBookRef
   */
   ExternalBookRef(CalcEngine engine)
   {
      this.engine = engine;
   }

   /**
      Resolves this reference to an open book, either through the book it
      already holds or through its name, and brings the sheet list and the
      sheet indexes of the external references to this book up to date.
      @param ownerGroup   The parent Group
   */
   void resolveBook(Group ownerGroup)
   {
      // A held book refreshes the stored name and is then dropped if the cache no longer holds it,
      // so the lookup by name below can find a current one.
      BookImpl book = this.book;
      if (book != null)
      {
         this.name = book.getName();
         if (engine.cache.contains(book) == false)
            book = null;
      }
      if (book == null)
         book = engine.cache.findBook(this.name);

      this.book = book;
      // A book that is found but not yet loaded leaves the sheets, names and references untouched.
      if (book == null || book.isLoaded())
      {
         boolean hadSheets = false;
         // Remains the current list unless the sheet count has changed.
         ObjArray sheetNames = this.sheets;
         if (book != null)
         {
            int sheetCount = book.getSheetCount();
            if (getSheetCount() == sheetCount)
            {
               // Same number of sheets: only refresh the sheet names
               for (int ii = sheetCount; --ii >= 0;)
                  this.getSheetEntry(ii).setName(book.getSheet(ii).getName());
            }
            else
            {
               // Old entries are marked unused, and each old entry whose name is found in the book
               // is given its new position; for example, a sheet moved from 0 to 2 records 2.
               this.sheets.markAllUnused();
               sheetNames = new ObjArray();
               sheetNames.setSize(sheetCount, true);
               for (int ii = 0; ii < sheetCount; ++ii)
               {
                  String name = book.getSheet(ii).getName();
                  sheetNames.setObject(ii, new SheetName(engine, name));
                  int index = this.findSheet(name);
                  if (index >= 0)
                     this.getSheetEntry(index).setNewIndex(ii);
               }
               // References are remapped only when there was an old list to map them from.
               hadSheets = this.sheets.getSize() > 0;
               for (int ii = engine.getRefCount(); --ii >= 0;)
               {
                  ExternalRef ref = engine.getRefAt(ii);
                  if (ref.bookRef == this)
                  {
                     int sheet1 = ref.firstSheet;
                     int sheet2 = ref.lastSheet;
                     if (hadSheets)
                     {
                        if (sheet1 >= 0)
                        {
                           // An index past the end of the old list is clamped to its last entry,
                           // so with three old sheets, 5 becomes 2.
                           if (sheet1 >= this.getSheetCount())
                              sheet1 = this.getSheetCount() - 1;

                           SheetName sheetRef = this.getSheetEntry(sheet1);
                           // A sheet that is no longer defined yields -1.
                           sheet1 = sheetRef.isDefined() ? sheetRef.getNewIndex() : -1;
                        }
                        if (sheet2 >= 0)
                        {
                           if (sheet2 >= this.getSheetCount())
                              sheet2 = this.getSheetCount() - 1;
                           SheetName sheetRef = this.getSheetEntry(sheet2);
                           sheet2 = sheetRef.isDefined() ? sheetRef.getNewIndex() : -1;
                        }
                     }
                     // If either end carries the -2 marker, both ends get it. Otherwise a negative
                     // end makes both ends -1, and reversed ends are swapped, so 4 and 1 become 1
                     // and 4.
                     if (sheet1 != (short) -2 && sheet2 != (short) -2)
                     {
                        if (sheet1 < 0 || sheet2 < 0)
                           sheet1 = sheet2 = (short) -1;
                        else if (sheet1 > sheet2)
                        {
                           int tmp = sheet2;
                           sheet2 = (short) sheet1;
                           sheet1 = tmp;
                        }
                     }
                     else
                        sheet1 = sheet2 = (short) -2;
                     ref.firstSheet = (short) sheet1;
                     ref.lastSheet = (short) sheet2;
                  }
               }
            }
         }
         // Names are resolved while this.sheets still holds the old list, because the new list is
         // installed only afterwards.
         for (int ii = 0; ii < this.getNameCount(); ++ii)
         {
            NameRef nameRef = this.getNameAt(ii);
            nameRef.resolve(ownerGroup, this, hadSheets);
         }
         this.sheets = sheetNames;
      }
   }

   /**
    * Returns the existing index, or appends a new entry and returns the last index.
    */
   int getOrAddSheet(String name)
   {
      int index = this.findSheet(name);
      if (index < 0)
      {
         SheetName sheetName = new SheetName(engine, name);
         this.sheets.add(sheetName);
         index = this.sheets.getSize() - 1;
      }
      return index;
   }

   /**
    * Scans from the end, so with duplicate names the highest index wins, and returns -1 when no
    * name matches. A null name is searched as the empty string.
    */
   int findSheet(String name)
   {
      if (name == null)
         name = "";
      int ii = this.sheets.getSize();
      while (--ii >= 0 && !engine.group.equalsSafeIgnoreCase(name, this.getSheetName(ii)))
         ;
      return ii;
   }

   /**
    * A non-null book matches by identity. Otherwise only a record without a book can match, by
    * add-in flag and by name ignoring case, and a null name never matches that way.
    */
   boolean matches(BookImpl book, boolean isAddIn, String name)
   {
      return (book != null && this.book == book) || (this.book == null && isAddIn == this.isAddIn && name != null && engine.group.equalsSafeIgnoreCase(this.name, name));
   }

   /**
    * Matches on the name ignoring case and on sheetIndex equal to type, and the first match wins.
    * If nothing matches, a new NameRef is configured with this record and appended.
    */
   NameRef getOrAddName(Group ownerGroup, String name, int type)
   {
      NameRef nameRef = null;
      for (int ii = 0; ii < this.getNameCount(); ++ii)
      {
         NameRef foundRef = this.getNameAt(ii);
         if (engine.group.equalsSafeIgnoreCase(foundRef.className, name) && foundRef.sheetIndex == type)
         {
            nameRef = foundRef;
            break;
         }
      }
      if (nameRef == null)
      {
         nameRef = new NameRef(engine);
         nameRef.configure(ownerGroup, name, type, false, this);
         this.names.add(nameRef);
      }
      return nameRef;
   }

   int getNameCount()
   {
      return names.getSize();
   }

   String getSheetName(int index)
   {
      return ((SheetName)sheets.getObject(index)).name;
   }

   SheetName getSheetEntry(int index)
   {
      return (SheetName)sheets.getObject(index);
   }

   int getSheetCount()
   {
      return sheets.getSize();
   }

   BookImpl getBook(int index)
   {
      return (BookImpl)books.getObject(index);
   }

   int getBookCount()
   {
      return books.getSize();
   }

   /**
    * Returns true only when the book was appended; a book already in the list is not added twice.
    */
   boolean addBook(BookImpl book)
   {
      boolean modified = false;
      if (!this.books.contains(book))
      {
         books.add(book);
         modified = true;
      }
      return modified;
   }

   /**
    * Removes only the occurrence that was found and does nothing if the book is absent.
    */
   void removeBook(BookImpl book)
   {
      int index = books.find(book);
      if (index >= 0)
         books.delete(index, 1);
   }

   NameRef getNameAt(int index)
   {
      return (NameRef)names.getObject(index);
   }
}
