/*
 * Permission groups that the server grants to client IP addresses.
 */
package com.e1c.fts.api.server;

import com.e1c.base.secure.IPermission;

public enum FtsAllowGroup implements IPermission
{
    Admin
}
