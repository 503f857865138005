package com.f1j.awt;

/**
 * AWT adapter that adds nothing to Adapter.
 */

public class AwtAdapter extends Adapter {

}
