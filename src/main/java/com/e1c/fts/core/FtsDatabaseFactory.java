/*
 * Turns a description of a database's files into an FtsDatabase. If the params file named by the
 * files info exists, it is read and its stored db name is checked against the info. Otherwise a
 * fresh params file is written, holding the db name and the locale of the configured default
 * language. The params, files info, config and deps.dbDeps then go to FtsDatabase, with readers
 * and writers fetched from suppliers in deps on each call.
 */
package com.e1c.fts.core;

import com.e1c.base.exception.UncheckedError;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.locale.LocaleTools;
import com.e1c.fts.api.core.FtsDbParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseFactory;
import com.e1c.fts.api.exception.FtsInvalidConfigurationException;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

@IsFactory
@Immutable
public class FtsDatabaseFactory implements IFtsDatabaseFactory
{
    protected final FtsDatabaseConfig cfg;
    
    protected final FtsRootDependencies deps;
    
    public FtsDatabaseFactory(FtsDatabaseConfig cfg, FtsRootDependencies deps)
    {
        // Both arguments are required; a null fails here with NullPointerException rather than
        // later during creation.
        this.cfg = Objects.requireNonNull(cfg);
        this.deps = Objects.requireNonNull(deps);
    }
    
    @Override
    public IFtsDatabase createFtsDatabase(IFtsDbFilesInfo dbInfo)
    {
        FtsDbParams dbInfoFile = loadOrCreateDbInfoFile(dbInfo);
        
        return new FtsDatabase(dbInfoFile, dbInfo, cfg, deps.dbDeps);
    }

    protected FtsDbParams loadOrCreateDbInfoFile(IFtsDbFilesInfo dbStruct)
    {
        String dbInfoFilePath = dbStruct.getDbInfoFilePath();
        
        if (Fs.fileExists(dbInfoFilePath))
        {
            try (InputStream is = new FileInputStream(dbInfoFilePath))
            {
                // The try block closes the stream whether reading and checking succeed or throw.
                FtsDbParams info = deps.ftsReaders.get().getDbParamsReader().readDbParams(is);
                
                checkFtsDbInfoFile(info, dbStruct);
                
                return info;
            } catch (FileNotFoundException e)
            {
                // Checked I/O failures from opening or reading leave as unchecked errors, so
                // createFtsDatabase returns no database.
                throw UncheckedError.wrapError(e);
            } catch (IOException e)
            {
                throw UncheckedError.wrapError(e);
            }
        } else
        {
            FtsDbParams info = new FtsDbParams(dbStruct.getDbName());
            info.locale = LocaleTools.findLocale(cfg.indexConfig.defaultLanguage.code);
            
            // The parent folder is created first because FileOutputStream cannot open a file in a
            // missing folder.
            Fs.createPath(Fn.getParentFolder(dbInfoFilePath));
            
            try (OutputStream os = new FileOutputStream(dbInfoFilePath, false))
            {
                deps.ftsWriters.get().getDbParamsWriter().writeDbParams(os, info);
                return info;
            } catch (FileNotFoundException e)
            {
                throw UncheckedError.wrapError(e);
            } catch (IOException e)
            {
                throw UncheckedError.wrapError(e);
            }
        }
    }

    protected void checkFtsDbInfoFile(FtsDbParams info, IFtsDbFilesInfo dbStruct)
    {
        // Objects.equals treats two nulls as a match, so only a differing name rejects the file.
        if (!Objects.equals(info.dbName, dbStruct.getDbName()))
        {
            throw new FtsInvalidConfigurationException("Invalid db name in file: " + dbStruct.getDbInfoFilePath());
        }
    }
    
}
