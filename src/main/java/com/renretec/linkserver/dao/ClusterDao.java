/*
 * Stores, reads and clears cluster node status records in the ag_heartbeat entity through the
 * inherited Hibernate helpers. Each update writes a single status record, reads apply no
 * restriction so they return every stored row, and reset removes them all.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.data.ClusterNodeStatus;

import java.util.Collections;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public class ClusterDao extends HibernateDao {

    public static final String DATABASE_TABLE_NAME = "ag_heartbeat";

    public ClusterDao(DaoFactory daoFactory) {
        super(daoFactory);
    }

    public void updateNoteStatus(ClusterNodeStatus status) throws DaoException {
        saveOrUpdate(DATABASE_TABLE_NAME, Collections.singletonList(status), true, true);
    }

    public List<ClusterNodeStatus> getNodeStatuses() throws DaoException {
        return executeCriteriaSelectQuery(DetachedCriteria.forEntityName(DATABASE_TABLE_NAME), null);
    }

    public void resetHeartbeat() throws DaoException {
        // An HQL delete with no where clause removes every heartbeat row at once.
        executeHqlUpdateQuery("delete from " + DATABASE_TABLE_NAME);
    }
}
