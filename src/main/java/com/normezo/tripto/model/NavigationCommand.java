package com.normezo.tripto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.normezo.tripto.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a navigation command string and what is parsed from it. Only channel, nid, category,
 * content and goToContent are carried through a Parcel.
 */
public class NavigationCommand implements Parcelable {

    // Id of the content resource
    private int nid;
    // Id of the channel
    private int channel;
    // Category of the content resource
    private String category;
    // Name of the content, the file name in theory
    private String content;

    // Complete command
    private String command;
    // Response
    private String response;

    private List<String> questionList;
    private List<String> respList;
    private List<String> comList;

    // Text for learning
    private String textForLearning;

    // Flag to enable go to content after a command
    private boolean goToContent;

    /**
     * Parses the command as "type:channel:nid" (or "type:channel:category") and fills
     * channel, nid, category and content from it.
     */
    private void getPoiAndContent() {
        // A null command or one without ':' sets nid and channel to -1 and content to null.
        // Category keeps its value.
        if (command != null && command.split(":").length > 1) {
            // The third field is read as an int nid. If that fails, it is taken as category text
            // and nid keeps its earlier value. For example, "video:3:125" gives channel 3 and nid
            // 125, and "category:3:Beaches" gives channel 3 and category "Beaches". A command with
            // no third field, such as "map:3", leaves nid and category as they are.
            try {
                nid = Integer.parseInt(command.split(":")[2]);
                category = "";
            } catch (Exception e) {
                if (command.split(":").length > 2)
                    category = StringTools.parseHtmlString(command.split(":")[2]);
            }

            // The second field must be an integer, or NumberFormatException leaves this method.
            channel = Integer.parseInt(command.split(":")[1]);
            String content = command.toString().split(":")[0];
            // Matching is by substring, so any type name containing one of these words is kept.
            // Any other type gives null content.
            if (content.contains("audio") || content.contains("image") || content.contains("map")
                    || content.contains("video") || content.contains("navigator") || content.contains("category")) {
                this.content = content;
            } else this.content = null;

        } else {
            nid = -1;
            channel = -1;
            content = null;
        }
    }

    /**
     * @param command
     * @param response
     */
    public NavigationCommand(String command, String response) {
        this.command = command;
        this.response = response;
        // These defaults must be set before parsing, because the category path leaves nid
        // untouched and the no-colon path leaves category untouched.
        category = "";
        nid = channel = -1;
        questionList = new ArrayList<String>();
        respList = new ArrayList<String>();
        comList = new ArrayList<String>();
        getPoiAndContent();
        textForLearning = "";
        goToContent = false;
    }

    /**
     * @param channel_nid
     * @param res_nid
     * @param content
     */
    public NavigationCommand(int channel_nid, int res_nid, String content) {
        channel = channel_nid;
        nid = res_nid;
        this.content = content;
        category = "";
        questionList = new ArrayList<String>();
        respList = new ArrayList<String>();
        comList = new ArrayList<String>();
        textForLearning = "";
        goToContent = false;
    }

    /**
     * @param channel_nid
     * @param res_nid
     */
    public NavigationCommand(int channel_nid, int res_nid) {
        channel = channel_nid;
        nid = res_nid;
        content = null;
        category = "";
        questionList = new ArrayList<String>();
        respList = new ArrayList<String>();
        comList = new ArrayList<String>();
        textForLearning = "";
        goToContent = false;
    }

    public NavigationCommand() {
        command = response = "";
        questionList = new ArrayList<String>();
        respList = new ArrayList<String>();
        comList = new ArrayList<String>();
        nid = channel = -1;
        // Unlike the other constructors, this one starts content as "" rather than null.
        category = content = "";
        textForLearning = "";
        goToContent = false;
    }

    public int getNid() {
        return nid;
    }

    public int getChannel() {
        return channel;
    }

    public String getContent() {
        return content;
    }

    public String getCommand() {
        return command;
    }

    /**
     * @param command
     */
    public void setCommand(String command) {
        this.command = command;
        // The command is parsed again without resetting fields, so a nid from an earlier command
        // survives when the new third field is not numeric.
        getPoiAndContent();
    }

    public String getResponse() {
        return response;
    }

    /**
     * @param response
     */
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * @param question
     */
    public void addQuestion(String question) {
        // Questions are stored after parseHtmlString, while responses and commands are stored as
        // given.
        this.questionList.add(StringTools.parseHtmlString(question));
    }

    public List<String> getQuestionList() {
        return questionList;
    }

    /**
     * @param resp
     */
    public void addResponse(String resp) {
        this.respList.add(resp);
    }

    public List<String> getRespList() {
        return respList;
    }

    /**
     * @param com
     */
    public void addCommand(String com) {
        this.comList.add(com);
    }

    public List<String> getCommandList() {
        return comList;
    }

    /**
     * @param str
     */
    public void setTextForLearning(String str) {
        textForLearning = str;
    }

    public String getTextForLearning() {
        return textForLearning;
    }

    public boolean goToContent() {
        return this.goToContent;
    }

    public String getCategory() {
        return this.category;
    }

    /**
     * @param b
     */
    public void setGoToContent(boolean b) {
        goToContent = b;
    }

    /**
     * Interface PARCELABLE implementation
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Interface PARCELABLE implementation
     */
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel reads these back in exactly this order. Command, response, the three
        // lists and textForLearning are not written.
        dest.writeInt(channel);
        dest.writeInt(nid);
        dest.writeString(category);
        dest.writeString(content);
        dest.writeByte((byte) (goToContent ? 1 : 0));
    }

    /**
     * Interface PARCELABLE implementation
     */

    private void readFromParcel(Parcel in) {
        channel = in.readInt();
        nid = in.readInt();
        category = in.readString();
        content = in.readString();
        goToContent = in.readByte() == 1;
    }

    /**
     * Interface PARCELABLE implementation
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public NavigationCommand createFromParcel(Parcel in) {
            return new NavigationCommand(in);
        }

        public NavigationCommand[] newArray(int size) {
            return new NavigationCommand[size];
        }
    };

    /**
     * Interface PARCELABLE implementation
     */
    public NavigationCommand(Parcel parcel) {
        // The lists are created here because the parcel does not carry them. After unparcelling
        // they are empty, and command, response and textForLearning are null.
        questionList = new ArrayList<String>();
        respList = new ArrayList<String>();
        comList = new ArrayList<String>();
        readFromParcel(parcel);
    }

}
