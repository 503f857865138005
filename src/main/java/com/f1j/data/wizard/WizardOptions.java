package com.f1j.data.wizard;

/**
 * The wizard's texts for a report: its caption and subtitle.
 */
public class WizardOptions {
    private String caption;
    private String subtitle;
    /**
     * Made once and never replaced, so a caller may keep the object returned by getFormatOptions.
     */
    private final FormatOptions formatOptions = new FormatOptions();
    /**
     * Null until the application sets a provider.
     */
    private PanelItemProvider itemProvider;

    /** The value formats chosen for the report's fields. */
    public FormatOptions getFormatOptions() {
        return formatOptions;
    }

    /** The icon choices of the report pages, as the application offers them. */
    public PanelItemProvider getItemProvider() {
        return itemProvider;
    }

    public void setItemProvider(PanelItemProvider provider) {
        itemProvider = provider;
    }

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
