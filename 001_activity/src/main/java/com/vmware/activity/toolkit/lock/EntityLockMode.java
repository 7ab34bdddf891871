package com.vmware.activity.toolkit.lock;

/**
 * Locking mode of an {@code EntityLock} annotated activity. No activity of this program takes an entity lock, so no
 * mode is defined.
 * 
 */
public enum EntityLockMode {
}
