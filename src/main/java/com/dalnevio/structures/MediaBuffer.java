/*
 * Holds one record linking a media file name to an id and to project, respondent and question
 * codes.
 */
package com.dalnevio.structures;

public class MediaBuffer {

    public MediaBuffer() {

    }

    /**
     * Copies each argument into the matching field; the empty constructor leaves every field at
     * its default.
     */
    public MediaBuffer(int Id, String ProjectId, String RespondentId, String QuestionCode, String Filename) {
        id = Id;
        projectId = ProjectId;
        respondentId = RespondentId;
        questionCode = QuestionCode;
        filename = Filename;
    }

    public int id;
    public String projectId;
    public String respondentId;
    public String questionCode;
    public String filename;
}
