package com.f1j.spreadsheet;

public class DefinedNameArray {
    Object size;

    public DefinedNameArray(int i) {
    }

    public void delete(int nameIndex, int i) {
    }

    public void clear() {
    }

    public Object getSize() {
        return size;
    }

    public Object getObject(int index) {
        return null;
    }

    public void growSize(int i) {
    }

    public void setObject(int index, DefinedName definedName) {
    }

    public void add(DefinedName definedName) {
    }

    public void removeUnusedFrom(int i) {
    }

    public void renumberAll() {
    }

    public void copy(DefinedNameArray definedNameArray, CopyContext context) {
    }

    public void markAllUnused() {
    }

    public void shrink() {
    }
}
