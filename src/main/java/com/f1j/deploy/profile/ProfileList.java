package com.f1j.deploy.profile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's deployment profiles, in the order they were added.
 */
public class ProfileList {
    private final List profiles = new ArrayList();

    public void add(ServerProfile profile) {
        profiles.add(profile);
    }

    public Iterator iterator() {
        return profiles.iterator();
    }

    /** True if no profile other than the given one has this name (ignoring case). */
    public boolean isNameAvailable(ServerProfile profile, String name) {
        for (Iterator i = profiles.iterator(); i.hasNext();) {
            ServerProfile other = (ServerProfile) i.next();
            // Compared by identity, so a profile does not clash with its own name; profiles
            // without a name never clash, and a null name is always available.
            if (other != profile && other.getName4() != null && other.getName4().equalsIgnoreCase(name)) {
                return false;
            }
        }
        return true;
    }
}
