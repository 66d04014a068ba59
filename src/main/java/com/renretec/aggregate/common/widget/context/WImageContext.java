package com.renretec.aggregate.common.widget.context;

import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WImage;

/**
 * Context of an image: "imageTable" (a record per image: key and data), "image" (the key shown) and
 * stretching.
 */
public class WImageContext extends WAbstractContext<WComponentContext, WImage>
{
  public static final TableFormat VFT_IMAGE_TABLE = new TableFormat();
  public static final TableFormat VFT_IMAGE = new TableFormat(1, 1, "<image><S><F=N><D=" + Res.get().getString("wImage") + ">");
  public static final TableFormat VFT_STRETCH = new TableFormat(1, 1, "<stretch><B><D=" + Res.get().getString("wStretch") + ">");
  
  static
  {
    VFT_IMAGE_TABLE.addField("<key><S><F=K><D=" + Res.get().getString("wKey") + ">");
    VFT_IMAGE_TABLE.addField("<data><A><F=N><D=" + Res.get().getString("wImage") + ">");
  }
  
  public WImageContext(WImage component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return "image";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    VariableDefinition table = new VariableDefinition("imageTable", VFT_IMAGE_TABLE, true, true, Res.get().getString("wImageTable"), ContextUtils.GROUP_DEFAULT);
    table.setGetter((con, def, caller, request) -> {
      DataTable res = new DataTable(VFT_IMAGE_TABLE);
      for (Map.Entry<String, Data> image : getComponent().getImageTable().entrySet())
      {
        DataRecord rec = res.addRecord();
        rec.setValue("key", image.getKey());
        rec.setValue("data", image.getValue());
      }
      return res;
    });
    table.setSetter((con, def, caller, request, value) -> {
      Map<String, Data> map = new LinkedHashMap<String, Data>();
      for (DataRecord rec : value)
      {
        map.put(rec.getString("key"), (Data) rec.getValue("data"));
      }
      getComponent().setImageTable(map);
      return true;
    });
    addVariableDefinition(table);
    
    addComponentPropertyDefinition("image", Res.get().getString("wImage"), VFT_IMAGE);
    addComponentPropertyDefinition("stretch", Res.get().getString("wStretch"), VFT_STRETCH);
  }
}
