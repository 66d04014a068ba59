/*
 * Synchronization handler whose server value is computed. The server reader evaluates the master
 * expression from the options, stores the result through the inherited server writer and hands it
 * on. Direction override 2 forces every synchronization from server to device.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;

/**
 * Master value: the value of the setting is the master expression of its synchronization options,
 * evaluated in the device context at each synchronization. The value is stored on the server and
 * always written to the device; nothing is read from the device. An expression giving no table
 * gives the first field of a one-record value of the setting's format.
 */
public class MasterValueSynchronizationHandler extends NormalSynchronizationHandler {

    @Override
    public int getDirectionOverride() {
        // 2 is the direction ServerSynchronizationHelper names SERVER_TO_DEVICE.
        return 2;
    }

    @Override
    public boolean isUpdatedOnTheServer(CallerController caller) {
        // The computed value is written on every synchronization, so the updated flag plays no
        // part.
        return false;
    }

    /**
     * Evaluates the master expression and stores its value on the server before handing it to the
     * device.
     */
    @Override
    public ValueReader createServerReader() {
        return new AbstractValueReader(Lsres.get().getString("devMasterValue")) {
            @Override
            public DataTable read(CallerController caller, RequestController request) throws ContextException, DeviceException {
                DataTable value = evaluateMasterValue(caller);
                // Storing the value first keeps the server copy equal to what the device receives;
                // the inherited writer stores it as a device controller request.
                createServerWriter().write(value, caller, request);
                return value;
            }
        };
    }

    private DataTable evaluateMasterValue(CallerController caller) throws ContextException {
        String master = options.getMaster();

        // Null and empty expressions both fail before any evaluation.
        if (master == null || master.length() == 0)
            throw new ContextException(Lsres.get().getString("devNoMasterValue"));

        Object value;

        try {
            // The Evaluator gets the context manager, the device context and the caller; syntax
            // errors and evaluation errors both become ContextException with their message.
            value = new Evaluator(context.getContextManager(), context, null, caller).evaluate(new Expression(master));
        } catch (SyntaxErrorException | EvaluationException ex) {
            throw new ContextException(ex.getMessage(), ex);
        }

        if (value instanceof DataTable)
            return (DataTable) value;

        VariableDefinition vd = context.getVariableDefinition(variable);

        // For a result such as 5, the table takes the format from the setting's current definition
        // in the device context.
        return new DataTable(vd.getFormat(), value);
    }
}
