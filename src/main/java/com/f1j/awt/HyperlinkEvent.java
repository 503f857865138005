package com.f1j.awt;

import java.util.EventObject;

/**
 * Event describing a clicked hyperlink.
 */
public class HyperlinkEvent extends EventObject {

        private String link;
        private int type;

        /**
         * Get Hyperlink URL
         * @return Hyperlink URL as a string
         */
        public String getLink(){
                return link;
        }

        /**
         * Get Hyperlink type.
         * @return Type of hyperlink
         */
        public int getType(){
                return type;
        }

        /**
         * Create Hyperlink Event
         * @param source Component firing Hyperlink Event
         * @param link URL from hyperlink
         * @param type Type of hyperlink
         */
        public HyperlinkEvent(Object source, String link, int type) {
                super(source);
                this.link = link;
                this.type = type;
        }
}
