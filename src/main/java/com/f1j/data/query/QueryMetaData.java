package com.f1j.data.query;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public interface QueryMetaData {

    /**
     * Group index meaning a field belongs to no group.
     */
    public static final int kNoGroup = -1;

    /** Defines the type value <b/>NUMBER</b>. */
    public static final int kTypeNumericMask             = 0x000000ff;
    
    /** Defines the type value <b/>BOOLEAN</b>. */
    public static final int kTypeBooleanMask             = 0x00000300; //768

    /** Defines the type value <b/>TEXT</b>. */
    public static final int kTypeTextMask                = 0x00003C00;  //15360

    /** Defines the type value <b/>DATE</b>. */
    public static final int kTypeDateMask                = 0x0003c000;  // 245760

    /** Defines the type value <b/>BINARY</b>. */
    public static final int kTypeBinaryMask              = 0x00FC0000; //16515072

    /** Defines the type value <b/>MISC</b>. */
    public static final int kTypeMiscMask                = 0xff000000;

    /*
    ****************************************************************
    * Constant that defines the type of an unknown field.
    */
    public static final int kTypeNull                    =  0;

    /** Defines the standard type value <b/>NUMBER</b>. */
    public static final int kTypeShort                   = 1;
    /** Defines the standard type value <b/>NUMBER</b>. */
    public static final int kTypeInteger                 = 2;
    /** Defines the standard type value <b/>NUMBER</b>. */
    public static final int kTypeLong                    = 3;
    /** Defines the standard type value <b/>NUMBER</b>. */
    public static final int kTypeFloat                   = 16;
    /** Defines the standard type value <b/>NUMBER</b>. */
    public static final int kTypeDouble                  = 32;

    /** Defines the standard type value <b/>NUMBER</b>. */
    public static final int kTypeNumber                  = 255;

    /** Defines the standard type value <b/>BOOLEAN</b>. */
    public static final int kTypeBoolean                   = 256;
    /** Defines the standard type value <b/>TEXT</b>. */
    public static final int kTypeText                    = 1024;

    /** Defines the standard type value <b/>TEXT</b>. */
    public static final int kTypeLongText                   = 2048;

    /** Defines the standard type value <b/>DATE</b>. */
    public static final int kTypeDate                    = 16384;
    /** Defines the standard type value <b/>TIME</b>. */
    public static final int kTypeTime                    = 32768;
    /** Defines the standard type value <b/>TIMESTAMP</b>. */
    public static final int kTypeTimeStamp               = (kTypeDate + kTypeTime);


    public int getFieldCount();
    public String getFieldName( int index );
    public int getFieldType( int index );
    public int getFieldGroup( int index );

    public int getGroupCount();
    public String getGroupName( int index );
    public int getGroupIndex( int index );
    public QueryFieldInfo[] getFields();
    public QueryGroupInfo[] getGroups();

    public Obj clone(CopyInfo info) throws F1Exception;

}
