/*
 * Jackson maps an image's JSON object onto these fields by property name: the top-level height,
 * width, id, link, picture and source, plus a list of nested Image entries, each holding its own
 * height, width and source.
 */
package com.gartevel.androidlib.models.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FBGraphImage {

  public static class Image {

    @JsonProperty("height")
    private int height;

    @JsonProperty("source")
    private String source;


    @JsonProperty("width")
    private int width;

  }

  @JsonProperty("height")
  private int height;
  @JsonProperty("id")
  private String id;
  @JsonProperty("images")
  List<Image> images;
  @JsonProperty("link")
  private String link;
  @JsonProperty("picture")
  private String picture;
  @JsonProperty("source")
  private String source;
  @JsonProperty("width")
  private int width;
}
