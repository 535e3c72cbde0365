// Stand-in for the host's description of one edition of an application.
package com.ibm.websphere.management.application;

public class EditionInfo {

    private final String appName;
    private final String edition;
    private final String editionState;

    public EditionInfo(String appName, String edition, String editionState) {
        this.appName = appName;
        this.edition = edition;
        this.editionState = editionState;
    }

    public String getAppName() {
        return appName;
    }

    public String getEdition() {
        return edition;
    }

    public String getEditionState() {
        return editionState;
    }

    public String toString() {
        return EditionHelper.getCompositeName(appName, edition) + "(" + editionState + ")";
    }
}
