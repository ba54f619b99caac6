/*
 * One-method hook through which a reporter asks its owner for a state hash.
 */
package com.apptimize;

/**
 * The owner of a cross-process reporter: supplies the value sent in the checksum slot
 * of each forwarded call (the owner's current state hash).
 */
interface ChecksumSource {
    long getChecksum();
}
