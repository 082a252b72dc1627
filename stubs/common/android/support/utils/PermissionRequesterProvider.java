package common.android.support.utils;

/**
 * Stand-in for the permission library's provider interface (common.android.support.utils, not
 * served): an activity that asks for permissions through a PermissionRequester hands it out here,
 * so that the rationale dialog finds it again, also after the activity was recreated.
 */
public interface PermissionRequesterProvider {
	PermissionRequester getPermissionRequester();
}
