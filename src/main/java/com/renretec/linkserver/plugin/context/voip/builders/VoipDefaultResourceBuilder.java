/*
 * Base resource builder for the VoIP plugin. It pins the category and subcategory given to
 * DefaultResourceBuilder to the VoipHelper constants, so a subclass supplies only the context and
 * name patterns and the type and group descriptions.
 */
package com.renretec.linkserver.plugin.context.voip.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

public class VoipDefaultResourceBuilder extends DefaultResourceBuilder {

    private static final String category = VoipHelper.VOIP_CATEGORY;
    private static final String subcategory = VoipHelper.VOIP_DESCRIPTION;
    
    public VoipDefaultResourceBuilder(String contextPattern, String namePattern, String typeDescription, 
            String groupDescription) {
        // Category and subcategory come from the static fields, so every instance and subclass
        // shares them; the trailing true is passed through unchanged to the superclass.
        super(contextPattern, namePattern, typeDescription, category, subcategory, groupDescription, true);
    }
    
    @Override
    public void build(String username) throws ContextException {
        //Implement build() in derived classes to create widgets, groups, contexts and other resources.
    }
    
}
