/*
 * Turns push-command results into readable log lines. Each of the three result methods reads the
 * message's sn and code, maps the code to a string resource in a when block, and resolves that
 * resource with the given Context. It then logs everything under XS_PUSH_TAG at error level,
 * whatever the outcome. The feedback method needs no Context because it only joins the message's
 * fields, and none of the methods share state.
 */
package app.push.net

import android.content.Context
import android.util.Log

import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage

import app.push.plugin.StringRes

object CommandResultLogger {
    fun logSetTagResult(context: Context, setTagCmdMsg: SetTagCmdMessage) {
        val sn = setTagCmdMsg.sn
        val code = setTagCmdMsg.code
        // Default kept when the code matches no branch, so an unlisted value such as 20007 still
        // logs the unknown-exception text.
        var text: Int = StringRes.add_tag_unknown_exception
        // Each listed code replaces the default; 20005 maps explicitly to the same resource the
        // default already holds.
        when (code.toInt()) {
            0 -> text = StringRes.add_tag_success
            20001 -> text = StringRes.add_tag_error_count
            20002 -> text = StringRes.add_tag_error_frequency
            20003 -> text = StringRes.add_tag_error_repeat
            20004 -> text = StringRes.add_tag_error_unbind
            20005 -> text = StringRes.add_tag_unknown_exception
            20006 -> text = StringRes.add_tag_error_null
            20008 -> text = StringRes.add_tag_error_not_online
            20009 -> text = StringRes.add_tag_error_black_list
            20010 -> text = StringRes.add_tag_error_exceed
            20011 -> text = StringRes.add_tag_error_tagIllegal
        }
        Log.e("XS_PUSH_TAG", "settag result sn = " + sn + ", code = " + code + ", text = " + context.getResources().getString(text))
    }

    fun logBindAliasResult(context: Context, bindAliasCmdMessage: BindAliasCmdMessage) {
        val sn = bindAliasCmdMessage.sn
        val code = bindAliasCmdMessage.code
        // Bind and unbind use the same 30001 to 30008 codes; any other value, such as 30009, keeps
        // this unknown-exception default.
        var text: Int = StringRes.bind_alias_unknown_exception
        when (code.toInt()) {
            0 -> text = StringRes.bind_alias_success
            30001 -> text = StringRes.bind_alias_error_frequency
            30002 -> text = StringRes.bind_alias_error_param_error
            30003 -> text = StringRes.bind_alias_error_request_filter
            30004 -> text = StringRes.bind_alias_unknown_exception
            30005 -> text = StringRes.bind_alias_error_cid_lost
            30006 -> text = StringRes.bind_alias_error_connect_lost
            30007 -> text = StringRes.bind_alias_error_alias_invalid
            30008 -> text = StringRes.bind_alias_error_sn_invalid
            else -> {}
        }
        Log.e("XS_PUSH_TAG", "绑定别名结果：result sn = " + sn + ", code = " + code + ", text = " + context.getResources().getString(text))
    }

    fun logUnbindAliasResult(context: Context, unBindAliasCmdMessage: UnBindAliasCmdMessage) {
        val sn = unBindAliasCmdMessage.sn
        val code = unBindAliasCmdMessage.code
        // Mirrors logBindAliasResult branch for branch with the unbind_alias resources, so the two
        // tables stay aligned only if edited together.
        var text: Int = StringRes.unbind_alias_unknown_exception
        when (code.toInt()) {
            0 -> text = StringRes.unbind_alias_success
            30001 -> text = StringRes.unbind_alias_error_frequency
            30002 -> text = StringRes.unbind_alias_error_param_error
            30003 -> text = StringRes.unbind_alias_error_request_filter
            30004 -> text = StringRes.unbind_alias_unknown_exception
            30005 -> text = StringRes.unbind_alias_error_cid_lost
            30006 -> text = StringRes.unbind_alias_error_connect_lost
            30007 -> text = StringRes.unbind_alias_error_alias_invalid
            30008 -> text = StringRes.unbind_alias_error_sn_invalid
            else -> {}
        }
        Log.e("XS_PUSH_TAG", "unbindAlias result sn = " + sn + ", code = " + code + ", text = " + context.getResources().getString(text))
    }

    /**
     * No code is interpreted here; appid, task id, action id, result, timestamp and client id are
     * logged raw in one line.
     */
    fun logFeedbackResult(feedbackCmdMsg: FeedbackCmdMessage) {
        val appid = feedbackCmdMsg.appid
        val taskId = feedbackCmdMsg.taskId
        val actionId = feedbackCmdMsg.actionId
        val result = feedbackCmdMsg.result
        val timeStamp = feedbackCmdMsg.timeStamp
        val cid = feedbackCmdMsg.clientId
        Log.e("XS_PUSH_TAG", "onReceiveCommandResult -> " + "appid = " + appid + ", taskid = " + taskId + ", actionid = " + actionId + ", result = " + result + ", timestamp = " + timeStamp + ", cid = " + cid)
    }
}
