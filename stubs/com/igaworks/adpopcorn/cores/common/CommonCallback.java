// Stand-in for the IGAWorks Adpopcorn SDK's text and theme holder (com.igaworks.adpopcorn.cores.common.CommonCallback):
// the texts of the promotion detail dialog, in plain English.
package com.igaworks.adpopcorn.cores.common;

public class CommonCallback {
    public String agreementTitle = "Notice";
    public String agreementMessage = "Sharing this promotion sends its message to your friends. Do you agree?";
    public String cancelButtonText = "Cancel";
    public String agreeButtonText = "Agree";
    public String copySuccessMessage = "Copied to the clipboard.";
    public String resultTitle = "Result";
    public String okButtonText = "OK";
    public String errorMessage = "An error occurred. Please try again later.";
    public String shareErrorMessage = "Could not share.";
    public String shareChooserTitle = "Share with";
    public String headerTitle = "Promotion";
    public String leftTabText = "Details";
    public String rightTabText = "Share";
    public String tagText = "Point";
    public String rewardPrefixOne = "Reward:";
    public String rewardPrefixTwo = "Reward for each friend:";
    public String statusTextDefault = "How to take part";
    public String statusText1 = "Taking part";
    public String statusText2 = "Completed";
    public String statusText3 = "Ended";
    public String participantsPrefix = "Participants ";
    public String participantsSuffix = "";
    public String rewardFormat = "%d";
    public String bonusPrefix = "Bonus ";
    public String bonusSuffix = "";
    public String installButtonText = "Install";
    public String copyButtonText = "Copy";
    public String shareHeader = "Share";
    public String shareLabelFormat = "Tell your friends about %s";
    public String actionTextDefault = "Try";
    public String actionText1 = "Install";
    public String actionText2 = "Join";
    public String actionText3 = "Play";
    public String inviteFormat = "%s %s";
    public String inviteFormatAlt = "%s %s";
    public String pointBarText = "Points";

    public void onThemeApplied() {
    }
}
