package com.f1j.data.wizard;

/**
 * The wizard's texts for a report: its caption and subtitle.
 */
public class WizardOptions {
    private String caption;
    private String subtitle;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
