/*
 * Holds the fields of a photo-creation request as immutable values and turns them into a JSON
 * string with Gson. serialize() builds a Gson instance with the inner PhotoSerializer registered,
 * and that serializer writes each key explicitly in a fixed order. photo_id is written only when
 * uploadAnnotation is true, the uploadAnnotation flag itself is never written, and
 * relationship_users is always an empty array.
 */
package com.alnonor.mobile.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CreatePhotoRequest {

    public String getWorkorder() {
        return workorder;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public String getFilename() {
        return filename;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Each field is set once by the constructor; created_by, filetype, contacts, photobatch,
     * photo_id and uploadAnnotation have no getters and are read only by the serializer.
     */
    private final String workorder;
    private final String category;
    private final String subcategory;
    private final String created_by;
    private final int date_created;
    private final String filename;
    private final String filetype;
    private final List<String> tags;
    private final List<String> contacts;
    private final int photobatch;
    private final String comments;
    private final long photo_id;
    private final boolean uploadAnnotation;

    public CreatePhotoRequest(String workorder, String category, String subcategory, String created_by, int date_created, String filename, String filetype, List<String> tags, List<String> contacts, int photobatch, String comments, final long photo_id, final boolean uploadAnnotation) {

        this.workorder = workorder;
        this.category = category;
        this.subcategory = subcategory;
        this.created_by = created_by;
        this.date_created = date_created;
        this.filename = filename;
        this.filetype = filetype;
        // The lists are stored as passed, not copied, so later changes by the caller appear in the
        // JSON.
        this.tags = tags;
        this.contacts = contacts;
        this.photobatch = photobatch;
        this.comments = comments;
        this.photo_id = photo_id;
        this.uploadAnnotation = uploadAnnotation;
    }

    // Writes photo_id only for annotation uploads
    class PhotoSerializer implements JsonSerializer<CreatePhotoRequest> {

        @Override
        public JsonElement serialize(CreatePhotoRequest photoRequest, Type type, JsonSerializationContext context) {

            // The object is built by hand, so the output keys are exactly the ones added below and
            // none come from field reflection.
            JsonObject o = new JsonObject();
            if(photoRequest.uploadAnnotation) {
                o.add("photo_id", context.serialize(photoRequest.photo_id));
            }
            o.add("workorder", context.serialize(photoRequest.workorder));
            o.add("category", context.serialize(photoRequest.category));
            o.add("subcategory", context.serialize(photoRequest.subcategory));
            o.add("created_by", context.serialize(photoRequest.created_by));
            o.add("date_created", context.serialize(photoRequest.date_created));
            o.add("filename", context.serialize(photoRequest.filename));
            o.add("filetype", context.serialize(photoRequest.filetype));
            // This reads the enclosing instance's tags rather than photoRequest.tags; through
            // serialize() both are the same object, because toJson receives this.
            o.add("tags", context.serialize(tags));
            o.add("contacts", context.serialize(photoRequest.contacts));
            // Always serialised as an empty JSON array, whatever the request holds.
            o.add("relationship_users", context.serialize(new ArrayList<String>()));
            o.add("photobatch", context.serialize(photoRequest.photobatch));
            o.add("comments", context.serialize(photoRequest.comments));

            return o;
        }

    }

    public String serialize() {


        // A new Gson instance is built on each call, with a PhotoSerializer bound to this
        // instance.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CreatePhotoRequest.class, new PhotoSerializer())
                .create();
        // Because the adapter is registered for CreatePhotoRequest, toJson(this) goes through
        // PhotoSerializer rather than default reflection.
        return gson.toJson(this);


    }
}
