// Stand-in for the host's bulletin board scope service: finds the scope of a remote cell's bulletin
// board from scope properties (such as "cellName"); null when there is none.
package com.ibm.wsspi.hamanager.bboard;

import java.util.Map;

public interface BulletinBoardScopes {

    Object getRemoteScope(Map scopeProperties);
}
