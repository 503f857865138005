package com.f1j.mvc;

/**
 * Keeps the state of the actions it handles (enabled, checked) up to date.
 */
public interface ActionStateHandler {
}
