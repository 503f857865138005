package com.f1j.data.wizard;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.RscBase;

/**
 * Shared part of the wizard's styles: the name and description come from the resources, and the
 * font is the sans-serif document font of the group's language.
 */
public abstract class WizardStyleBase {
    private final RscBase resources;
    private final Group group;
    private final int nameId;
    private final int descriptionId;

    protected WizardStyleBase(RscBase resources, Group group, int nameId, int descriptionId) {
        this.resources = resources;
        this.group = group;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
    }

    public String getName() {
        // Texts are looked up from the resources on each call.
        return resources.getResourceText(nameId);
    }

    public String getDescription() {
        return resources.getResourceText(descriptionId);
    }

    protected String getFontName() {
        // Without a group, locale 0 is used to pick the font.
        return Locale.getDocFontSansSerif(group == null ? 0 : group.getUILocale());
    }
}
