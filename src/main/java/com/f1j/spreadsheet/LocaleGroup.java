package com.f1j.spreadsheet;

public class LocaleGroup {

    public void getBasicLocaleInfo() {
    }

    public void getBasicLocaleInfo(int i) {
    }
}
