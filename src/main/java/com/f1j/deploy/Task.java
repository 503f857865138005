/*
 * Package-level ThrowingTask type, the unit of work that AbstractTask hands to
 * TaskExecutor.runExclusive.
 */
package com.f1j.deploy;

import com.calnodor.util.ThrowingTask;

 interface Task extends ThrowingTask
{
}
