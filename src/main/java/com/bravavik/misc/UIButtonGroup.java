package com.bravavik.misc;

import android.widget.Button;

import com.syvito.helper.LogHelper;

/**
 * A list of buttons that are supposed to act like a group, ensuring only one is
 * selected at a time.
 */
public class UIButtonGroup {
  Button[] buttons;

  /**
   * The array is stored without copying, and its order defines the indexes.
   */
  public UIButtonGroup(Button... _buttons) {
    this.buttons = _buttons;
  }

  /**
   * Returns the first selected index, or -1 when none is selected.
   */
  public int getSelectedIndex() {
    int i = 0;
    for (Button b : this.buttons) {
      if (b.isSelected())
        return i;
      i++;
    }

    return -1;
  }

  public Button getSelectedButton() {
    for (Button b : this.buttons)
      if (b.isSelected())
        return b;

    return null;
  }

  /**
   * _button may be null, meaning don't select any of them (i.e., unselect all
   * of them).
   */
  public boolean select(Button _button) {
    // Returns true if any button changed state. A button outside the group unselects them all.
    boolean new_selected, changed = false;
    for (Button button : this.buttons) {
      new_selected = (button == _button);
      if (button.isSelected() != new_selected) {
        button.setSelected(new_selected);
        changed = true;
      }

      LogHelper.debug(false, this, "_button=", _button, "button=",
          button, "new_selected=",
          new_selected);
    }
    return changed;
  }

  public boolean select(int index) {
    // An out-of-range index changes nothing and returns false.
    if (index >= 0 && index < this.buttons.length)
      return select(this.buttons[index]);
    return false;
  }
}
