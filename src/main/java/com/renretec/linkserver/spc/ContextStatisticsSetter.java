/*
 * Stores a written statistics table as the context's channels: it reinitializes the context's
 * ContextStatistics from the table's own format and rows, then saves the statistics. The cast
 * requires the context to be a BaseServerContext. Returns true whenever no exception is thrown.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.BaseServerContext;

public class ContextStatisticsSetter implements VariableSetter {
    
    @Override
    public boolean set(final Context con, final VariableDefinition def, final CallerController caller, final RequestController request, final DataTable value) throws ContextException {
        final BaseServerContext serverContext = (BaseServerContext) con;
        // Passing the value's own format makes later property exports use the format that was
        // written.
        serverContext.getContextStatistics().init(serverContext.getPath(), value.getFormat(), value);
        serverContext.saveStatistics();
        return true;
    }
    
}
