/*
 * Replacement for greenDAO's IdentityScopeType as this app's DaoMaster names it. This replacement
 * keeps no entity cache, so both kinds of session read and write the database directly.
 */
package de.greenrobot.dao.identityscope;

public enum IdentityScopeType {
    Session, None
}
