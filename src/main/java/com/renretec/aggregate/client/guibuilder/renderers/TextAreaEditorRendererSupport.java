package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.aggregate.common.widget.context.WTextAreaContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.TextAreaSwingRenderer;

import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextArea;

public class TextAreaEditorRendererSupport extends TextComponentEditorRendererSupport<WTextArea, WTextAreaContext, JTextArea> {

  public TextAreaEditorRendererSupport(AbstractSwingRenderer<WTextArea, WTextAreaContext, JTextArea, SwingRendererSupport> renderer) {
    super(renderer);
  }

  public void initView() {
    WTextArea ta = getRenderer().getComponent();

    getRenderer().getRender().setEnabled(ta.isEnabled());
    getRenderer().getRender().setLineWrap(ta.isLineWrap());
    getRenderer().getRender().setWrapStyleWord(ta.isWrapStyleWord());
    // Wrapping settings change the preferred size, so layout is invalidated.
    getRenderer().getRender().invalidate();
    getRenderer().getRender().setEditable(ta.isEditable());

    // Removing before adding keeps repeated initView calls from registering the listener twice.
    ta.removePropertyChangeListener(listener);
    ta.addPropertyChangeListener(listener);

    super.initView();
  }

  @Override
  public void componentPropertyChanged(String prop) {

    // When the shared text area handler consumes the property, the superclass handling is skipped.
    if (TextAreaSwingRenderer.textAreaPropertyChanged(getRenderer().getComponentContext(), prop, getRenderer().getRender())) {
      return;
    }

    super.componentPropertyChanged(prop);
  }

  @Override
  public void stop() {
    WTextArea ta = getRenderer().getComponent();
    ta.removePropertyChangeListener(listener);
    super.stop();
  }

  private PropertyChangeListener listener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("fill")) {
        // The new value of a "fill" event is expected to be a WGridConstraints.
        WGridConstraints cs = (WGridConstraints) evt.getNewValue();

        // The production border is dropped only for BOTH. Other fill values leave the border
        // unchanged.
        if (cs.getFill() == GridBagConstraints.BOTH) {
          getProduction().setBorder(null);
        }
      }
    }
  };
}
