/*
 * Message holder filled by Eclipse NLS. The static block loads the properties bundle named by
 * BUNDLE_NAME and assigns each entry to the public static String field with the same name. Field
 * names must match the keys exactly. NLS reports keys that have no field, and gives a field that
 * has no key a placeholder text instead of a real message. Renaming only one side therefore breaks
 * the text the screens show.
 */
package org.renranex.dbeaver.ui.datadam.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the DataDam screens, read from DDTrackingUIMessages.properties.
 */
public class DDTrackingUIMessages extends NLS {

    /**
     * Fully qualified base name; NLS resolves it to DDTrackingUIMessages.properties, plus any
     * locale variants, next to this class.
     */
    private static final String BUNDLE_NAME = "org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages";

    /**
     * Title and body of the prompt to sign in again.
     */
    public static String desktop_relogin_title;
    public static String desktop_relogin_message;
    /**
     * Texts of the sync preference page: the account group, the sign-in and sign-out actions with
     * their failure messages, and the encryption key import and forget actions with their
     * confirmation.
     */
    public static String sync_preference_page_title;
    public static String sync_preference_page_account_group;
    public static String sync_preference_page_user_label;
    public static String sync_preference_page_unknown;
    public static String sync_preference_page_desktop_sign_in;
    public static String sync_preference_page_desktop_sign_in_again;
    public static String sync_preference_page_desktop_sign_out;
    public static String sync_preference_page_login_failed;
    public static String sync_preference_page_logout_failed;
    public static String sync_preference_page_encryption_keys_group;
    public static String sync_preference_page_account_label;
    public static String sync_preference_page_import_keys_button;
    public static String sync_preference_page_forget_keys_button;
    public static String sync_preference_page_import_keys_failed;
    public static String sync_preference_page_cannot_forget_keys;
    public static String sync_preference_page_forget_keys_confirm_title;
    public static String sync_preference_page_forget_keys_confirm_message;
    /**
     * Title and field label used by DDImportKeyDialog.
     */
    public static String import_keys_title;
    public static String import_keys_phrase;
    /**
     * Job names and result messages for project sync, import, share, unbind, resolve and revision
     * loading.
     */
    public static String project_sync_title;
    public static String project_sync_update_job;
    public static String project_sync_update_success;
    public static String project_sync_update_failed;
    public static String project_sync_import_job;
    public static String project_sync_import_failed;
    public static String project_sync_import_list_job;
    public static String project_sync_import_list_failed;
    public static String project_sync_share_job;
    public static String project_sync_share_failed;
    public static String project_sync_unbind_job;
    public static String project_sync_unbind_failed;
    public static String project_sync_unbind_success;
    public static String project_sync_unbind_confirm_title;
    public static String project_sync_unbind_confirm_message;
    public static String project_sync_resolve_job;
    public static String project_sync_resolve_failed;
    public static String project_sync_revisions_job;
    public static String project_sync_revisions_failed;
    /**
     * Job name, failure message and field labels for editing a project's name and description.
     */
    public static String project_edit_job;
    public static String project_edit_failed;
    public static String project_edit_name;
    public static String project_edit_description;
    /**
     * Texts of DDProjectConflictDialog; project_conflict_message receives the project name as its
     * only argument through NLS.bind.
     */
    public static String project_conflict_title;
    public static String project_conflict_message;
    public static String project_conflict_revisions;
    public static String project_conflict_local_changes;
    public static String project_conflict_use_local;
    public static String project_conflict_use_server;
    public static String project_conflict_unbind;
    /**
     * Texts of the project list: columns, actions, bulk operations and confirmation.
     */
    public static String projects_show_remote;
    public static String projects_name;
    public static String projects_description;
    public static String projects_status;
    public static String projects_last_revision;
    public static String projects_edit;
    public static String projects_sync;
    public static String projects_download;
    public static String projects_disconnect;
    public static String projects_connect;
    public static String projects_choose_local;
    public static String projects_connect_failed;
    public static String projects_sync_all;
    public static String projects_import_all;
    public static String projects_unbind_selected_confirm_message;
    /**
     * Labels for the per-project sync states shown in the list.
     */
    public static String projects_errors;
    public static String projects_conflicts;
    public static String projects_not_sync;
    public static String projects_not_on_device;
    public static String projects_missing_on_server;
    public static String projects_up_to_date;
    public static String projects_local_changes;
    public static String projects_server_changes;
    public static String projects_both_changes;

    static {
        // Runs once, at class initialization, so every field is filled before its first read.
        NLS.initializeMessages(BUNDLE_NAME, DDTrackingUIMessages.class);
    }

    private DDTrackingUIMessages() {
    }
}
