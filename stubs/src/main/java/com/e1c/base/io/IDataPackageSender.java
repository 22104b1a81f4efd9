// Replacement for the maker's general library (com.e1c.base.io), which no registry serves:
// a sender of one data package to an address, written from its uses in this project.
package com.e1c.base.io;

public interface IDataPackageSender
{
    String getAddress();

    void sendPackage(IDataWriter writer);
}
