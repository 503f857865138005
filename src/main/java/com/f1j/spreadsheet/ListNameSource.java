package com.f1j.spreadsheet;

public class ListNameSource {

}
