package com.renretec.linkserver.topology;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Link;

import java.util.List;

/**
 * Абстрактное определение провайдера топологии. Может использовать любые источники данных (БД, другие контексты)
 */
public interface TopologyProvider {
    
    /**
     * Builds the link list for the given contexts, with access checked as the given caller; throws
     * TopologyException when it cannot.
     */
    public List<Link> getTopology(List<Context> contexts, CallerController callerController) throws TopologyException;
}
