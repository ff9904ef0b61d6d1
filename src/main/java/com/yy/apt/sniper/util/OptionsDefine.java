/*
 * Defines the string keys of sniper configuration options as interface constants, which are
 * implicitly public static final. Each value is the literal key text, so changing a value changes
 * which option is matched.
 */
package com.yy.apt.sniper.util;

public interface OptionsDefine {

    String SNIPER_APT_IS_APP = "sniper_apt_is_app";
    String SNIPER_APT_DARTS = "sniper_apt_darts";
    String SNIPER_APT_RX_PLUGIN_LIB = "sniper_apt_rxBus_plugin_lib";
    String SNIPER_APT_RX_CLASS = "sniper_apt_rxBus_class";
    String SNIPER_APT_RX_PLUGIN_PACKAGE = "sniper_apt_rxBus_plugin_package";
    String SNIPER_APT_RX_PLUGIN_CLASS = "sniper_apt_rxBus_plugin_class";
    String SNIPER_APT_RX_EVENT_ERROR_HANDLER_CLASS = "sniper_apt_rx_event_error_handler_class";
    String SNIPER_APT_RX_PLUGIN_NAME = "sniper_apt_rxBus_plugin_name";
    String SNIPER_APT_RX_PLUGIN_BUFFER  = "sniper_apt_rxBus_plugin_buffer";
    String SNIPER_DARTS_NAME = "sniper_darts_name";
}
