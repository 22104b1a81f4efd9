/*
 * Logs runtime parameters of the server process, as selected in the monitoring config. Used heap
 * memory is logged when the UsedMemory parameter is present. The constructor stores the result of
 * cfg.clone() and requires a non-null log.
 */
package com.e1c.fts.core.internal;

import com.e1c.base.log.ILightLog;
import com.e1c.fts.api.core.internal.IFtsServerMonitoring;
import com.e1c.fts.core.FtsServerMonitoringConfig;
import com.e1c.meta.Fast;

import java.util.Objects;

public class FtsServerMonitoring implements IFtsServerMonitoring {

    protected FtsServerMonitoringConfig cfg = new FtsServerMonitoringConfig();
    protected ILightLog log;

    @Fast(15)
    public FtsServerMonitoring(FtsServerMonitoringConfig cfg, ILightLog log) {
        this.cfg = cfg.clone();
        this.log = Objects.requireNonNull(log);
    }

    @Override
    public void logParams() {
        if (this.cfg.params.hasExact(FtsServerMonitoringConfig.Params.UsedMemory))
            logUsedMemory();
    }

    public void logUsedMemory() {
        this.log.info(() -> {
            Runtime runtime = Runtime.getRuntime();
            // Integer division by 1048576 (2^20) reports whole megabytes, truncated: 1,572,864
            // bytes gives 1.
            long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            return "Used memory: " + usedMemory + "Mb";
        });
    }
}
