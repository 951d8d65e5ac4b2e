package org.dalbevo.optionspanel;

// The general settings; its class names their preferences node
public class GeneralSettingsPanel {
}
