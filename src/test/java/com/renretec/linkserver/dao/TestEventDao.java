/*
 * Posts a single event to the ag_events storage through the event DAO. The test makes no
 * assertion, so it passes whenever postEvents throws nothing.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Collections;

public class TestEventDao extends ServerTestCase
{
    public TestEventDao()
            throws Exception
    {
        super(ServerTestCase.SetupType.MINIMAL);
    }

    public void testEventStorage() throws Exception {
        Event evt = new Event("test_context", "text_event", 5, new DataTable(), Long.valueOf(12345L));
        Server.getDaoFactory().getEventDao().postEvents(
                new EventStorage("ag_events", null, null),null, Collections.singletonList(evt));
    }
}
