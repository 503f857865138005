package com.f1j.mvc;

import com.calnodor.util.Array;
import com.calnodor.util.Group;
import com.calnodor.util.GroupMember;

public class ModelImpl extends Array implements Model, GroupMember
{
   private Group group;
   
   public Group getGroup()
   {
      return group;
   }
   
   /**
    * Upon entry, we obtain a lock on the current group using the following
    * rules:
    * <UL>
    * <LI>Lock the group.</LI>
    * <LI>Get the current group and test it for identity with the
    *  group we locked. If they are the same, the obj is
    *  locked so out we go.</LI>
    * <LI>If there has been a change in the current group, this
    *  indicates that someone has joined, left or merged two groups.
    *  Release the lock we obtained on the original group and go
    *  back to step 1.</LI>
    * </UL> 
    */
   public void getLock()
   {
      while (true)
      {
         Group groupCopy = getGroup ();
         groupCopy.getLock ();
         if (groupCopy == getGroup ())
         {
            return;
         }
         groupCopy.releaseLock ();
      }
   }
   
   public boolean hasLock()
   {
      return getGroup ().hasLock ();
   }
   
   public void joinGroup (Group g)
   {
      if (g == null)
      {
         g = new Group ();
      }
      g.getLock ();
      try
      {
         g.add ((GroupMember) this);
      }
      finally
      {
         g.releaseLock ();
      }
   }
   
   public void quitGroup()
   {
     group.remove ((GroupMember) this);
   }
   
   public void releaseLock()
   {
      getGroup ().releaseLock ();
   }
   
   /**
    *    If we are unwinding or rewinding the locking depth of a
    *    thread, we apply the logical opposite of the "get" algorithm,
    *    i.e.:
    * <UL>
    * <LI> Unwind/rewind our copy of the group.
    * <LI> Test our obtained group for identity with the current
    *       group. If they differ, the unwind/rewind operation
    *       was coincidental with a Group.
    *       Merge/Join/Leave operation in another thread.
    *       If the groups are different, we undo the effect of
    *       the unwind/rewind above and repeat from step 1.</LI>
    * </UL>
    * 
    */
   public void rewindLock(int groupLock)
   {
      while (true)
      {
         Group groupCopy = getGroup ();
         groupCopy.rewindLock (groupLock);
         if (groupCopy == getGroup ())
         {
            return;
         }
         groupCopy.unwindLock ();
      }
   }
   
   public void setGroup (Group group)
   {
      this.group = group;
   }
   
   public int unwindLock()
   {
      return getGroup ().unwindLock ();
   }

}
