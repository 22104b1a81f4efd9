// Replacement for the maker's general library (com.e1c.base.secure), which no registry serves:
// permissions granted to client IP addresses, written from its uses in this project.
package com.e1c.base.secure;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadSet;

public interface IIpPermissions
{
    void addPermissions(ILineList<String> ips, IReadSet<? extends IPermission> permissions);

    IReadSet<IPermission> getPermissions(String ip);
}
