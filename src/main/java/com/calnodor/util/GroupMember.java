package com.calnodor.util;

/**
 * An object that belongs to a group and is told when it joins or leaves it (null).
 */
public interface GroupMember {
    /**
     * Implementations must accept null, which means the object has left its group.
     */
    void setGroup(Group group);
}
