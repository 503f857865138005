package com.grid.calc;

import java.util.ArrayList;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.BinaryStream;
import com.f1j.spreadsheet.Reader2;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.FormattedText;
import com.f1j.spreadsheet.Resources;
import com.f1j.spreadsheet.Writer;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.CellReference;
import com.calnodor.util.CompactArray;
import com.calnodor.util.IndexObj;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

class SheetLinkWriter extends BiffWriter implements Reader2, Writer {
    
    CalcEngine engine;
    FormulaWriter  tokenwriter; 
    FunctionTable localeInfo;
    
    public Formula[] formulaCells;
    
    
    int formulaEnd;
    Cell     stream; 
    
    ExternalBookRef currentSupBook;
    ExternalBookRef lastSupBook;
    
    CompactArray supBooks;    // [ExternalBookRef]
    CompactArray externRefs; // [ExternalRef]
    CompactArray refSpecs; 
    SheetImpl    lastSheet;

    ExternalRef lastRef;
    FormattedText currentRef;
    
    CompactArray fieldNames;  
    CompactArray groupNames;
    CompactArray virtualNames;
    CompactArray ranges; 
    
    int nameCount;
    /** The file format being read or written. */
    short format;
    int formulaLimit;    
    
    int     totalLength;
    int      externSheetCount;
    byte  [] buffer;
    
    ParsedToken rootToken;

    static Cell defaultStream;
    
    
    public final int getOffset() {
        return 0;
    }
    
    public CachedRange getCell(int i, int options) {
        Formula f=formulaCells[i];
        if ((options&8)!=0)
            f=tokenwriter.wrap(f);
        return f;
    }
    
    public byte []   getBytes() {
        return data;
    }
    
    public int getRecordType() {
        return formulaEnd;
    }
    
    public int getVersion() {
        return totalLength;
    }
    
    public boolean isEmpty() {
        return dirty;
    }
    
    
    public int computeSize(CachedRange r, int row,int col,int opt,int mask){
        int maskID=0;
        
        this.row=row;
        this.col=col;
        this.flags=opt;
        
        if (data==null)
            data=new byte[1024];
        
        if (chained!=null)
            ((BiffWriter)chained).pos=0;
        
        Formula f=(Formula)r;
        pos=0;
        if (f.isConstant() && !legacy)
            fail(281);

        ParsedToken tok=f.head;
        do {
            if ((mask&tok.getFlags())!=0) {
                if ((mask&tok.getValueCode())!=0) {
                    tok=rootToken;
                    pos=0;
                    if (chained!=null)
                        ((BiffWriter)chained).pos=0;
                    maskID=2;
                } else
                    maskID=1;
            }
            reserve(256);
            tok.encodeTo(this);
            writeToken(tok.next);
            
            for (int i=tok.getSubCount(); i>0; i--) {
                writeOp(eParen);
            }
            tok=tok.next;
        } while(tok!=null);
        
        totalLength=formulaEnd=pos;
        if (chained!=null && ((BiffWriter)chained).pos>0) {
            int pos2=((BiffWriter)chained).pos; 
            reserve(pos2);
            this.writeBytes(((BiffWriter)chained).data, pos2);
            totalLength+=pos2;
        }
        return maskID;
    }

    public void addName(String name, boolean cmd, int level){
        NameRef ref=new NameRef(engine);
        ref.isCommand=cmd;
        if (currentSupBook.isAddIn) {
            
            SpreadsheetFunction func=SpreadsheetFunction.findByName(localeInfo, name, engine.group);
            ref.entry=func;
            ref.className=func==null || func.nameIndex<0 ?name :Resources.getResources(engine.group).getResourceText(func.nameIndex);
        } else 
            ref.className=name;
        ref.sheetIndex=level;
        
        if (biff5) {
            currentSupBook.names.add(ref);
            ref.setNewIndex(lastSupBook.names.indexOf(ref));
        } else {
            currentRef.growCharBuffer();
            currentRef.codes[currentRef.codeCount-1]=(short)currentSupBook.names.indexOf(ref);
        }
    }
    
    public void addExternRef(int id, int level, int supWrapIndex, int f, int l) {
        if (externRefs==null)
            externRefs=new CompactArray();
        externRefs.setSize(id, true);
        
        ExternalBookRef sup=(ExternalBookRef)supBooks.getObject(supWrapIndex);
        if (sup.sheets.getSize()>0) { 
            if (f>=0)
                f=sup.getSheetEntry(f).getNewIndex();
            if (l>=0)
                l=sup.getSheetEntry(l).getNewIndex();
        }
        IndexObj ref = new ExternalRef(sup, f, l);
        externRefs.setObject(level, ref);
        ref.setNewIndex(engine.getOrAddRef(engine.getSourceAt(sup.getNewIndex()),f,l).getNewIndex());
        
    }
    

    public SheetImpl getSheet(int index) {
        FormattedText ref=getRefSpec(index);        
        return book.getSheetByName(ref.plainText);
    }

    public void addSheetRef(SheetImpl sheet, int supWrapId, FormattedText r){
        if (refSpecs==null)         
            refSpecs=new CompactArray();
        
        if (lastSheet!=sheet)    
               refSpecs.clear();
        lastSheet=sheet;
        
        currentRef=r;
        
        if (supWrapId<0) 
            supWrapId=-2;
        
        if (r.kind!=4 && r.kind!=2) {
            
            if (r.kind==58) {  
               
                r.extraFlagsA=(currentSupBook=engine.findSource(null,true,null,book)).getNewIndex();
                r.extraFlagsB=supWrapId;
                
            } else {           
                
                BookImpl b=book;                
                if (r.bracketText.length()==0 || (b=engine.cache.findBook(r.bracketText))!=null)
                    b.getSheetByName(r.plainText);
                
                r.extraFlagsA=(currentSupBook=engine.findSource(b,false,r.bracketText,book)).getNewIndex();
                r.extraFlagsB=(b==book)? supWrapId : currentSupBook.getOrAddSheet(r.plainText);
            }
        } else {
            r.extraFlagsA=(currentSupBook=engine.findSource(book,false,null,book)).getNewIndex();
            r.extraFlagsB=supWrapId;            
        }
        
        refSpecs.add(r);
    }
 
    public int getByteSize(SheetImpl sheet){
        int shIndex=sheet.getSheetNumber();
        IndexObj ref=engine.findSource(sheet.book, false, null, sheet.book).getSheetEntry(shIndex);
        return ref.getNewIndex()+1;
    }
    
    
    public void flushTables(SheetImpl s, boolean isFinal){
        CalcEngine c=engine;
        boolean useAllSheets=false;
        
        if (!isFinal && s==null) {
            int nameCount=book.getDefinedNameCount();
            for (; nameCount>0; --nameCount) {
                if (book.getDefinedNameAt(nameCount-1).formula!=null) { // will cause the entire book to be marked as used                  
                    useAllSheets=true;                    
                    for (int sheetIndex=0; sheetIndex<book.getSheetCount(); sheetIndex++)
                        c.findSourceRange(book, sheetIndex, sheetIndex, book);
                }
            }
        }
        
        c.checkEverything();
        
        c.sharedFlag=false;
        c.objectTable.clear();
        c.externalBooks.markAllUnused();
        c.externalRefs.markAllUnused();
        c.sharedFieldKeys.markAllUnused();
        c.sharedGroupKeys.markAllUnused();
        c.sharedNameKeys.markAllUnused();
        c.virtualRefs.markAllUnused();

        try {
            book.markUsed(s, isFinal, false, false);
        } catch (InterruptedException e) {
        }
        
        if (useAllSheets)
            for (int sheetIndex=0; sheetIndex<book.getSheetCount(); sheetIndex++) {
                c.getOrAddRef(c.findSource(book, false, null, book), sheetIndex, sheetIndex).setNewIndexToUsed();
            }
        
        if (isFinal) {
            
            int refCount=c.getRefCount();
            for (; refCount>0; --refCount) {
                ExternalRef ref=c.getRefAt(refCount-1);
                if (ref.isNewIndexUsed())
                    ref.bookRef.setNewIndexToUsed();
            }
            
            int srcCount=c.getSourceCount();
            for (; srcCount>0; --srcCount) {
                ExternalBookRef sup=c.getSourceAt(srcCount-1);
                if (sup.isNewIndexUsed()) {
                    sup.names.renumber(0);
                    sup.sheets.renumber(sup.sheets.getSize());
                }
            }
            
            nameCount=c.objectTable.count();
            c.externalBooks.renumber(0);
            c.externalRefs.renumber(0);           
            
        } else {
            externSheetCount=c.sharedFlag? 1:0;
            
            for (int i=0; i<engine.getSourceCount(); i++) {
                ExternalBookRef sup=engine.getSourceAt(i);
                if (sup.isNewIndexUsed())
                    sup.setNewIndex(externSheetCount++);
                
                for (int sh=0; sh<sup.getSheetCount(); sh++) {
                    IndexObj ref=sup.getSheetEntry(sh);
                    if (ref.isNewIndexUsed())
                        ref.setNewIndex(externSheetCount++);
                }
                
                sup.names.renumber(0);
            }
        }        
        
        dirty|=c.sharedFieldKeys.renumber(0)>0 && !legacy;
        dirty|=c.sharedGroupKeys.renumber(0)>0 && !legacy;
        dirty|=c.sharedNameKeys.renumber(0)>0 && !legacy;
        dirty|=c.virtualRefs.renumber(0)>0 && !legacy;
    }
    
    public void clear() {
        flushTables(null, true);
    }
    
    
    public void readRecord(SheetImpl sheet, DataWriter out) throws Exception {
        
        flushTables(sheet, false);
        
        if (externSheetCount>0) {
            TextBuffer buf=new TextBuffer();
            NumberParser p=book.getGroup().getStringParser();
            
            out.beginRecord((short)22);
            out.writeShort((short)externSheetCount);
            out.endRecord();
            
            if (engine.sharedFlag) {
                out.beginRecord((short)23);
                out.writeByte((byte)1);
                out.writeByte((byte)4);
                
                out.endRecord();
            }
            
            for (int i=0; i<engine.getSourceCount(); i++) {
                buf.clear();
                ExternalBookRef sup=engine.getSourceAt(i);
                
                boolean isExt=(sup.book!=book);
                boolean isOn=sup.isDefined();
                
                if (isOn) 
                    out.beginRecord((short)23);
                
                if (sup.isAddIn) {
                    if (isOn) {
                        out.writeByte((byte)1);
                        out.writeByte((byte)58);
                        out.endRecord();
                    } 
                } else {
                    if (isExt) {
                        // encode the path with control characters for drive, network share, directory and parent directory
                        p.setText(sup.getName2());
                        int pathPos=0;
                        char e=p.current();
                        if (((e>='A' && e<='Z') || (e>='a' && e<='z'))
                            && p.peekAt(1)==':' ) {
                            buf.appendChar('\u0001');
                            buf.appendChar(Character.toUpperCase(e));
                            p.pos+=2;
                            if (p.current()=='\\')
                                p.advance();
                            pathPos=buf.length;
                        } else if (Obj.isPathSeparator(e)) {
                            if (Obj.isPathSeparator((char)p.peekAt(1))) {
                                buf.appendChar('\u0001');
                                buf.appendChar('@');
                                p.pos+=2;
                            } else {
                                buf.appendChar('\u0002');
                                p.advance();
                            }
                            pathPos=buf.length;
                        }
                        
                        while ((e=(char)p.next())!=0) {
                            if (Obj.isPathSeparator(e)) {
                                buf.appendChar('\u0003');
                                pathPos=buf.length;
                            } else if (e=='.' && p.current()=='.' && Obj.isPathSeparator((char)p.peekAt(1))) {
                                buf.appendChar('\u0004');
                                p.pos+=2;
                                pathPos=buf.length;
                            } else if (e=='.' && Obj.isPathSeparator(p.current())) {
                                p.advance();
                            } else {
                                buf.appendChar(e);
                            }
                        }
                        buf.insertChar('[', pathPos);
                        buf.appendChar(']');
                        
                        if (isOn) {
                            out.writeByte((byte)(1+out.encodeTextLimited(buf, 254)));
                            out.writeByte((byte)1);
                            out.writeStringData();
                            out.endRecord();
                        }
                    } else if (isOn) {
                        out.writeByte((byte)1);
                        out.writeByte((byte)4);
                        out.endRecord();
                    }
                }
                
                int prefixStart=buf.length;
                
                for (int sh=0; sh<sup.getSheetCount(); sh++) {
                    
                    SheetName ref=sup.getSheetEntry(sh);
                    if (ref.isDefined()) {
                        out.beginRecord((short)23);
                        if (!isExt && sheet!=null && sh==sheet.getSheetNumber()) {
                            out.writeShort((short)513);
                        } else {
                            buf.appendString(ref.name);
                            out.writeByte((byte)(out.encodeTextLimited(buf, 254)+(isExt?1:0)));
                            out.writeByte(isExt? (byte)1:(byte)3);
                            out.writeStringData();
                            buf.length=prefixStart;
                        }
                        out.endRecord();
                    }
                }
                
              
                for (int ix=0; ix<sup.getNameCount(); ix++) {
                    NameRef ref=sup.getNameAt(ix);
                    if (ref.isDefined()) {
                        out.beginRecord((short)35);
                        out.writeShort((short)(ref.isCommand?1:0));
                        out.writeShort((short)( ref.sheetIndex+1));
                        out.writeShort((short)0);
                        
                        
                        int nameLen=out.encodeStringLimited(ref.className, 255);
                        
                        out.writeByte((byte)nameLen);
                        out.writeStringData();    
                        int fmlaLen=out.compileFormula(ref.attachment, 0,0, 0);
                        if (fmlaLen>0) {
                            out.writeShort((short)fmlaLen);
                            out.writeFormulaBytes();
                        } else {                            
                            out.writeShort((short)2);
                            out.writeByte((byte)28);
                            out.writeByte((byte)23);
                        }                            
                        out.endRecord();
                    }
                }     
            }
            
            book.getGroup().release(p);
        }
    }

    
    public void readBody(DataWriter out) throws Exception {
        if (nameCount>0) {
            out.beginRecord((short)32505);
            out.writeInt(nameCount);
            
            int size=engine.objectTable.size;
            Formula [] items=engine.objectTable.items;
            for (int i=0; i<size; i++) {
                for (Formula f=items[i]; f!=null; f=f.next) {
                    if (f.isDefined()) {
                        out.writeShort((short)out.compileFormula(f,0,0, 0));
                        out.writeShort((short)out.pendingFormulaLength);
                        out.writeFormulaBytes();
                        
                    }
                }
            }
            
            out.endRecord();
        }
    }
       
    public void writeRecord(DataWriter out) throws Exception {
        NumberParser p=book.getGroup().getStringParser();
        CalcEngine c=engine;
        
        for (int i=0; i<c.getSourceCount(); i++) {
            ExternalBookRef sup=c.getSourceAt(i);
            if (sup.isDefined()) {
                boolean isAddIn=sup.isAddIn;
                
                formulaEnd=0;
                out.beginRecord((short)430);
                
                if (sup.book==book) {
                    out.writeShort((short)book.getSheetCount());
                    out.writeByte((byte)1);
                    out.writeByte((byte)4);
                } else if (!isAddIn) {
                    TextBuffer t=((BinaryStream)out).scratch;
                    p.setText(sup.getName2());  
                    t.startWith('\u0001');
                    for (; !p.atEnd();) {
                        char e=p.current();
                        if (Obj.isPathSeparator(e)) {
                            if (p.peekAt(1)==e) {
                                t.appendChar('\u0001');
                                t.appendChar('@');
                                p.advance();
                            } else
                                t.appendChar(p.pos==0? '\u0002': '\u0003');
                            p.advance();
                        } else if (e=='.' && (p.pos==0 || Obj.isPathSeparator((char)p.peekAt(-1)) || p.peekAt(-1)==':') && p.peekAt(1)=='.' && Obj.isPathSeparator((char)p.peekAt(2))) {
                            t.appendChar('\u0004');
                            p.pos+=3;
                        } else if (((e>='A' && e<='Z') || (e>='a' && e<='z')) && p.peekAt(1)==':' ) {
                            t.appendChar('\u0001');
                            t.appendChar(Character.toUpperCase(e));
                            p.pos+=p.peekAt(2)=='\\'? 3 : 2;
                        } else {
                            t.appendChar(e);
                            p.advance();
                        }
                    }
                    out.writeShort((short)sup.sheets.getSize());
                    out.writeString(t);
                   
                    for (int sh=0; sh<sup.sheets.getSize(); sh++)
                        out.writeStringValue(sup.getSheetEntry(sh).name);
                } else {
                    out.writeShort((short)1);
                    out.writeByte((byte)1);
                    out.writeByte((byte)58);
                }
                
                out.endRecord();
                
                // extern names                
                for (int ix=0; ix<sup.getNameCount(); ix++) {
                    NameRef ref=sup.getNameAt(ix);
                    if (ref.isDefined()) {
                        out.beginRecord((short)35);
                        
                        String className = (isAddIn && ((BinaryStream)out).isBiff5 && ref.entry!=null)?
                             new String(ref.entry.nameChars) : ref.className;
                        
                        out.writeShort((short)BinaryStream.boolToInt(ref.isCommand));
                        out.writeInt(0);
                        
                        out.writeByte((byte)out.encodeStringLimited(className, 255));                            
                        out.writeStringData(); 
                        
                        int sz=out.compileFormula(ref.attachment, 0,0, 0);
                        if (sz>0) {
                            out.writeShort((short)sz);
                            out.writeFormulaBytes();
                        } else {
                            if (isAddIn) {                               
                                out.writeShort((short)0);
                            } else {
                                out.writeShort((short)2);
                                out.writeByte((byte)28);
                                out.writeByte((byte)23);
                                
                            }
                        }
                        
                        out.endRecord();
                    }                    
                }                
            }
        }
                    
        int count=0;
        int refCount=c.getRefCount();
        for (int i=refCount; i>0; --i)
            if (c.getRefAt(i-1).isDefined())
                count++;
        
        if (count>0) {
            out.beginRecord((short)23);
            out.writeShort((short)count);
            for (int i=0; i<refCount; i++) {
                ExternalRef ref=c.getRefAt(i);
                if (ref.isDefined()) {
                    
                    ExternalBookRef sup=ref.bookRef;
                    out.writeShort((short)sup.getNewIndex());
                    int f=ref.firstSheet;
                    for (int sh=0; sh<2; sh++) {
                        if (sup.book!=book && f>=0)
                            f=sup.getSheetEntry(f).getNewIndex();
                        out.writeShort((short)f);
                        f=ref.lastSheet;
                    }
                }
            }
            out.endRecord();
        }
        
        book.getGroup().release(p);
    }

    public void writeBody(DataWriter out) throws Exception {
        CalcEngine c=engine;
        for (int i=0; i<c.getFieldCount(); i++) {
            GroupingKey key=c.getFieldAt(i);
            if (key.isDefined()) {
                out.beginRecord((short)32313);
                out.writeShort((short)1);
                out.writeStringValue(key.key.toString());
                out.endRecord();
            }
        }
    }
    
    public void readHeader(DataWriter out) throws Exception {
        CalcEngine c=engine;
        for (int i=0; i<c.getGroupCount(); i++) {
            GroupingKey key=c.getGroupAt(i);
            if (key.isDefined()) {
                out.beginRecord((short)32313);
                out.writeShort((short)2);
                out.writeStringValue(key.key.toString());
                out.endRecord();
           }
        }
    }
    
    public void writeHeader(DataWriter out) throws Exception {
        CalcEngine c=engine;
        for (int i=0; i<c.getNameCount(); i++) {
            GroupingKey key=c.getNameAt(i);
            if (key.isDefined()) {
                out.beginRecord((short)32313);
                out.writeShort((short)3);
                
                out.writeStringValue(key.key.toString());
                
                out.endRecord();
            }
        }
    }
    
    public void writeExtra(DataWriter out) throws Exception {
        CalcEngine c=engine;
        for (int i=0; i<c.getVirtualRefCount(); i++) {
            SharedNameRef ref=c.getVirtualRefAt(i);
            if (ref.isDefined()) {
                out.beginRecord((short)32313);
                out.writeShort((short)4);
                
                out.writeShort(ref.firstKey==null? (short)-1 : (short)ref.firstKey.getNewIndex());
                out.writeShort(ref.secondKey==null? (short)-1 : (short)ref.secondKey.getNewIndex());
                
                out.endRecord();
            }
        }
    }
    
    SheetLinkWriter(CalcEngine engine, BookImpl book, short format) {
        
        this.engine=engine;
        tokenwriter=engine.acquireBuilder(); 
        
        int mapLocale=0;
        
        int id=engine.group.getUILocale();
        switch (format) {
            case 1: mapLocale=1073745120; break;                
            case 2: mapLocale=1073748256; break;
            case 3: mapLocale=1073749280; break;
            default:
                mapLocale=id;
        }
        localeInfo=FunctionTable.getInstance(engine.group, mapLocale);
        
       
        
        this.book=book;
        this.format=format;
        this.biff5=(format==2) | (format==5) | (legacy=(format==3));
        
        stream=new Cell();
        maxRow=1073741823;
        maxCol=32767;
        minCol=minRow=0;
        
        switch (format) {
                case 1:
                case 4:
                    maxRow=16383;
                    maxCol=255;
                    minRow=-8192;
                    minCol=-128;
                    break;
                case 2:
                case 5:
                    maxRow=65535;
                    maxCol=255;
                    minRow=-32768;
                    minCol=-128;
                    break;
                default:
                    break;
        }

        
        defaultStream=new Cell();
        defaultStream.setError((short)7);
        rootToken=new ConstantToken(defaultStream,0);
        
    }
    
    
    int parseArray(int pos, CellGrid output) {
        int last=this.pos;
        this.pos=pos;
        
        
        int w=readByte()+1;
        int h=readShort()+1;
        
        
        if (!biff5) {
            // these formats store the plain sizes, a column count of 0 meaning 256
            if (--w==0) w=256;
            --h;
        }
        
        if (h>0 && w>0 && this.pos+h*w<=formulaLimit) {
            output.resize(h, w);

            for (int y=0; y<h; y++) {
                Cell[] row=output.getRow(y);
                for (int x=0; x<w; x++) {
                    Cell cell=row[x];

                    switch ((short)readByte()) {
                        case 1:  
                            cell.setNumber(readDouble());
                            break;
                        case 2: 
                            readString(cell.prepareString(0), true);
                            break;
                        case 4:
                            cell.setBoolean(readByte()!=0);
                            this.pos+=7;
                            break;
                        case 16: 
                            cell.setErrorCode(BinaryReader.toErrorCode(readByte()));
                            this.pos+=7;
                            break;
                        default: throw new Error();
                    }
                }
            }
            
            pos=this.pos;
            if (pos>formulaLimit)
                throw new Error();
            this.pos=last;
            return pos;
        }
        throw new Error();
    }
    
    FormattedText getRefSpec(int id) {
        return (FormattedText)refSpecs.getObject(id-1);
    }
    
    ExternalRef getRef(int externSheetId, int first, int last) {
        ExternalBookRef sup;
        if (externSheetId<0) {
            sup=engine.findSource(book,false,null,book);
        } else {
            FormattedText ref=getRefSpec(externSheetId);
            sup=engine.getSourceAt(ref.extraFlagsA);
            first=ref.extraFlagsB;
            last=getRefSpec(last).extraFlagsB;
        }
        if (first>last) {
            int t=first;
            first=last;
            last=t;
        }
        return engine.getOrAddRef(sup,first,last);
    }
    
    // Reader2, under the names the book reader gives its records
    public CachedRange getCachedRange(int recIndex, int elemNo) { return getCell(recIndex, elemNo); }
    public void addFormatted(SheetImpl sheet, int supWrapId, FormattedText r) { addSheetRef(sheet, supWrapId, r); }
    public void setLimits(int id, int level, int supWrapIndex, int f, int l) { addExternRef(id, level, supWrapIndex, f, l); }
    public CachedRange readRangeData(byte[] fmla, int pos, int len, int len2, SheetImpl s, int rw, int cl, int flags) {
        return parseFormula(fmla, pos, len, len2, s, rw, cl, flags);
    }
    public void readStream(BinaryReader reader) throws Exception { readFormulas(reader); }
    public void setOptions(boolean selfBook, boolean isAddIn, String name, String[] sheetNames) { addSupBook(selfBook, isAddIn, name, sheetNames); }
    public void setTitle(String field) { addFieldName(field); }
    public void addEntry(String group) { addGroupName(group); }
    public void removeEntry(String vName) { addVirtualName(vName); }
    public void setRange(int groupkeyindex, int vlinkkeyindex) { addRange(groupkeyindex, vlinkkeyindex); }

    public void addGroupName(String ref){
        if (groupNames==null) {
            groupNames=new CompactArray();
        }
        GroupingKey group=new GroupingKey(new CellReference(engine.group,ref));
        groupNames.add(engine.sharedGroupKeys.getEquivalent(group));
        engine.invalidateSharedGroupings();
    }
    
    public void addVirtualName(String vName){
        if (virtualNames==null) {
            virtualNames=new CompactArray();
        }
        GroupingKey vlink=new GroupingKey(new CellReference(engine.group,vName));
        
        virtualNames.add(engine.sharedNameKeys.getEquivalent(vlink));
        engine.invalidateSharedVirtualNames();
    }
    
    public void addFieldName(String field){
        if (fieldNames==null) 
            fieldNames=new CompactArray();
        GroupingKey key=new GroupingKey(new CellReference(engine.group,field));
        fieldNames.add(engine.sharedFieldKeys.getEquivalent(key));
        engine.invalidateSharedFields();
    }
    
    public void addRange(int groupkeyindex, int vlinkkeyindex){
        if (ranges==null) {
            ranges=new CompactArray();
        }
        GroupingKey gk=groupkeyindex<0?null : (GroupingKey)groupNames.getObject(groupkeyindex);
        GroupingKey vk=vlinkkeyindex<0?null : (GroupingKey)virtualNames.getObject(vlinkkeyindex);
        SharedNameRef ref=new SharedNameRef(gk, vk, engine);
        ranges.add(engine.virtualRefs.getEquivalent(ref));
    }
    
    public void addSupBook(boolean selfBook, boolean isAddIn, String name, String[] sheetNames){
        if (supBooks==null) 
            supBooks=new CompactArray();
        
        ExternalBookRef book=new ExternalBookRef(engine);
        book.isAddIn=isAddIn;
        
        book.setName(name);
        if (!isAddIn)
            book.book=(selfBook)? this.book : engine.cache.findBook(name);
        
        int count=sheetNames==null? 0: sheetNames.length;
        for (int i=0; i<count; i++) {
            IndexObj ref=new SheetName(engine,sheetNames[i]);
            book.sheets.add(ref);
            ref.setNewIndex(i);
        }
        
        int index=engine.externalBooks.indexOf(book);
        book.setNewIndex(index);
        lastSupBook=engine.getSourceAt(index);
        lastSupBook.addBook(this.book);
        
        if (lastSupBook!=book) { 
            
            
            for (int i=0; i<count; i++) { 
                SheetName ref=book.getSheetEntry(i);
                ref.setNewIndex(lastSupBook.findSheet(ref.name));
            }
        }
        
        supBooks.add(this.currentSupBook=book);
        engine.invalidateSupBooks();
    }

   
    public CachedRange parseFormula(byte [] fmla, int pos, int len, int len2,
                              SheetImpl s, int rw,int cl, int flags) {
       
        CalcEngine engine=this.engine;
        FormulaWriter       writer=this.tokenwriter;
        
        try {
            data=fmla;
            this.pos=pos;
            formulaEnd=pos+len;
            formulaLimit=pos+len2;
            this.row=rw;
            this.col=cl;
            this.flags=flags;
            
            int end=formulaEnd;
            
            boolean isShared=(flags&4)!=0;
            int r1=0,r2=0,c1=0,c2=0;
            if (peek(0)==1) {
                advance(1);
                isShared=true;
                
                advance(operandSize(0, true, false));
                r1=row1;
                r2=row2;
                c1=col1;
                c2=col2;
            }
            writer.begin(isShared);
            
            currentRef=null;
            main:
                for (; this.pos<formulaEnd;) {
                    
                    short base,token=readToken();
                    base=Base.getTokenBase(token);
                    switch (base) {
                        case 21:
                            writer.writeParen();
                            continue;
                        case 22:
                            writer.writeOp((short)22, getOffset(), 1);
                            continue;
                        case 23:
                            readString(stream.prepareString(16), false);
                            writer.writeCell(stream, getOffset());
                            continue;
                        case 25: {
                            int attr=readByte();
                            int count=readShort();
                            if ((attr&0x10)!=0) {
                                writer.writeAttrSum(1, getOffset());
                                continue;
                            }
                            if (attr!=0 && (attr&8)==0) {
                                if ((attr&2)!=0) {
                                    writer.writeAttrIf();
                                    continue;
                                }
                                if ((attr&4)!=0) {
                                    writer.writeAttrChoose();
                                    advance((count+1)*2);
                                }
                                continue;
                            }
                            writer.writeAttrSkip();
                            continue;
                        }
                        case 26: {
                            int refID=readWord(6);
                            currentRef=getRefSpec(refID);
                            lastRef=getRef(refID, refID, refID);
                            advance(10);
                            continue;
                        }
                        case 27:
                            currentRef=null;
                            advance(4);
                            continue;
                        case 28:
                            stream.setErrorCode(BinaryReader.toErrorCode(readByte()));
                            writer.writeCell(stream, getOffset());
                            continue;
                        case 29:
                            stream.setBoolean(readByte()!=0);
                            writer.writeCell(stream, getOffset());
                            continue;
                        case 30:
                            stream.setInteger(readShort() & 0xffff);
                            writer.writeCell(stream, getOffset());
                            continue;
                        case 31:
                            stream.setNumber(readDouble());
                            writer.writeCell(stream, getOffset());
                            continue;
                        case 32: {
                            advance(7);
                            CellGrid arr=new CellGrid();
                            end=parseArray(end, arr);
                            writer.writeArray(arr, false, token, getOffset());
                            continue;
                        }
                        case 33:
                            writer.writeSequence(readShort(), token, getOffset());
                            continue;
                        case 34: {
                            int param2=readByte(); 
                            int opID=readShort();
                            writer.writeSequence(opID,param2, token, getOffset());
                            continue;
                        }
                        case 35: {
                            ParsedToken refTok=null;
                            int nameID=readShortAt(0)-1;
                            if (!biff5) {
                                advance(14);
                                
                                if (lastRef!=null && currentRef!=null) {
                                    refTok=new RefToken(lastRef, null, lastRef.bookRef.getNameAt(currentRef.codes[nameID]), (short)57, getOffset());
                                    refTok.setTokenClass((short)(token&0x60));
                                }
                            } else {
                                advance(4);
                            }
                            writer.writeToken(refTok==null? new NameToken(book.getOrCreateDefinedName(nameID), token, getOffset()) : refTok, 1);
                            continue;
                        }
                        case 36:
                            break;
                        case 45:
                            token-=8;
                            // falls through
                        case 37:
                            advance(operandSize(0, true, base==45));
                            writer.writeArea(row1,row2,col1,col2,sheet1,sheet2,areaFlag1,areaFlag2, token, getOffset());
                            continue;
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 46:
                        case 47:
                            advance(tokenSize(base));
                            continue;
                        case 42:
                        case 43:
                        case 60:
                        case 61:
                            advance(biff5? tokenSize(base) : base==42? 3 : base==43? 6 : base==60? 17 : 20);
                            stream.setError((short)4);
                            writer.writeCell(stream, getOffset());
                            continue;
                        case 44:
                            token-=8;
                            break;
                        case 57: {
                            int extID=readWord(0);
                            int nameID;
                            ExternalRef externRef;
                            if (!biff5) {
                                nameID=readShortAt(10)-1;
                                advance(24);
                                if (extID>0) {
                                    FormattedText spec=getRefSpec(extID);
                                    ExternalBookRef sup=engine.getSourceAt(spec.extraFlagsA);
                                    nameID=spec.codes[nameID];
                                    externRef=engine.getOrAddRef(sup, -2, -2);
                                } else {
                                    externRef=getRef(-1, -2, -2);
                                }
                            } else {
                                nameID=readShortAt(2)-1;
                                advance(6);
                                ExternalRef xr=(ExternalRef)externRefs.getObject(extID);
                                if (xr.bookRef.book!=book)
                                    nameID=xr.bookRef.getNameAt(nameID).getNewIndex();
                                externRef=engine.getRefAt(xr.getNewIndex());
                            }
                            DefinedName definedName=null;
                            NameRef nameRef=null;
                            if (externRef.bookRef.book==book)
                                definedName=book.getOrCreateDefinedName(nameID);
                            else
                                nameRef=externRef.bookRef.getNameAt(nameID);
                            writer.writeToken(new RefToken(externRef, definedName, nameRef, token, getOffset()), 1);
                            continue;
                        }
                        case 58:
                        case 59: {
                            boolean is3d=base==59;
                            int extID2=readWord(0);
                            
                            ExternalRef externRef;
                            int startIx=2, nameIx=2;
                            
                            if (!biff5) {
                                externRef=getRef((short)extID2, readWord(10), readWord(12));
                                startIx=nameIx=14;
                            } else {
                                ExternalRef xr=null;
                                if (externRefs==null || (xr=(ExternalRef)externRefs.getObject(extID2))==null)
                                    externRef=engine.getOrAddRef(engine.findSource(book,false,null,book), 0,0);
                                else
                                    externRef=engine.getRefAt(xr.getNewIndex());
                            }
                            advance(startIx+operandSize(nameIx, is3d, (flags&2)==0));
                            
                            if (is3d) {
                                writer.writeExtArea(externRef,row1,row2,col1,col2,sheet1,sheet2,areaFlag1,areaFlag2, token, getOffset());
                                continue;
                            }
                            writer.writeExtRef(externRef,row1,row2,sheet1,sheet2, token, getOffset());
                            continue;
                        }
                        case 2464: {
                            int val=readShort();
                            writer.writeSharedName(val<0 || val>=ranges.getSize()? null : (SharedNameRef)ranges.getObject(val), token, getOffset());
                            continue;
                        }
                        case 2688: {
                            int val=readShort();
                            writer.writeGrouping(val<0 || val>=fieldNames.getSize()? null : (GroupingKey)fieldNames.getObject(val), token, getOffset());
                            continue;
                        }
                        default:
                            for (ParseFrame frame=ParseFrame.ROOT; frame!=null; frame=frame.next) {
                                if (frame.kind==token) {
                                    try {
                                        writer.writeFrame(frame, this.getOffset());
                                        continue main;
                                    } catch (Throwable ignored) {}
                                }
                            }
                            writer.begin(isShared);
                            stream.setError((short)8);
                            writer.writeCell(stream, 0);
                            break main;
                    }
                    advance(operandSize(0, false, base==44));
                    writer.writeRef(row1,row2,sheet1,sheet2, token, getOffset());
                }
            
            // finish builds the formula as build does, so only one of them runs
            Formula fmlaRef=(flags&8)!=0? writer.finish() : writer.build();
            
            if (isShared)
                fmlaRef.setArea(engine, r1,r2,c1,c2);
            
            if (fmlaRef.isConstant())
                engine.invalidateRecalc(book);
            return fmlaRef;
        } catch (Throwable e) {
            
            writer.begin(false);
            stream.setError((short)8);
            writer.writeCell(stream, 0);
            return writer.build();
        }
    }     
    
    
    public void readFormulas(BinaryReader reader) throws Exception {
        int count=reader.readInt();
        if (count>0) {
            buffer=new byte[384];
            ArrayList<Formula> cells=new ArrayList<Formula>();
            for (int cellID=0; cellID<count; cellID++) {
                int len=reader.readUShort();              
                int len2=reader.readUShort();
                if (len2>buffer.length)
                    buffer=new byte[len2];                
                reader.readBytes(buffer, len2);
                cells.add((Formula)parseFormula(buffer, 0, len, len2, null, 0,0,0));
            }
            formulaCells=cells.toArray(new Formula[cells.size()]);
        }
    }

}
