// Stand-in for the Gainscha printer SDK (com.gprinter.*, g.g.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/** The printer's command language, under the SDK's short name; {@link PrinterLanguage} is its twin. */
public enum c {
    ESC, TSC, CPCL;

    public PrinterLanguage language() {
        return PrinterLanguage.valueOf(name());
    }

    public static c of(PrinterLanguage language) {
        return language == null ? null : valueOf(language.name());
    }
}
