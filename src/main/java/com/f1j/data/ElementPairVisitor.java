package com.f1j.data;

import com.calnodor.util.F1Exception;

import org.w3c.dom.Element;

/**
 * Behavior for a tree matching object.
 */
public interface ElementPairVisitor {

    /**
     * Invoked on matching DOM (Document Object Model) elements.
     *
     * @param root      the original reference element
     * @param element   the element used to provide for matching
     */
    public void apply(Element root, Element element) throws F1Exception;
}
