/*
 * A GET to /v1/artemis/report/sync starts a background thread that runs syncIncident and then
 * syncAlert, and returns a fixed message at once, without waiting.
 */
package com.ixnodor.doem.artemis.server.controller;

import com.ixnodor.doem.artemis.server.service.impl.DataToMysqlForReport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/artemis/report")
public class ReportSyncController {

    @Autowired
    private DataToMysqlForReport dataToMysqlForReport;

    @GetMapping(value = {"sync"})
    public String syncData(){
        // The two syncs run in sequence on an unmanaged thread, so the HTTP caller never sees
        // their failures.
        new Thread(()->{
            dataToMysqlForReport.syncIncident();
            dataToMysqlForReport.syncAlert();
        }).start();
        return "同步中，请稍后查看";
    }
}
