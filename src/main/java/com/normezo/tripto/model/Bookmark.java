/*
 * Holds one saved reference whose kind is fixed by the constructor used: a plain node id, a node
 * id with a map zoom and center, or a category name with a zoom and center. The is* checks compare
 * the stored kind. The setters can change any field, including the kind, and nothing checks that
 * the filled-in fields match the kind. The class is marked Serializable, so its fields are what
 * gets written when an instance is serialized.
 */
package com.normezo.tripto.model;

import com.normezo.tripto.utils.Point;

import java.io.Serializable;

public class Bookmark implements Serializable {
    type_d type;
    int nid;
    Point center;
    int zoomLevel;
    String category;

    /**
     * No constructor here sets DATA, so it can only be reached through setType.
     */
    enum type_d {
        POI,
        MAP_POI,
        MAP_CATEGORY,
        DATA
    }

    /**
     * In this form center stays null and zoom level stays 0, so callers should check isPoi before
     * reading the map fields.
     */
    public Bookmark (int nid){
        this.type = type_d.POI;
        this.nid = nid;
    }

    public Bookmark (int nid, int zoom_level, Point center){
        this.type = type_d.MAP_POI;
        this.center = center;
        this.zoomLevel = zoom_level;
        this.nid = nid;
    }

    /**
     * Here nid stays 0, and the category string identifies the target instead.
     */
    public Bookmark (String category, int zoom_level, Point center){
        this.type = type_d.MAP_CATEGORY;
        this.center = center;
        this.zoomLevel = zoom_level;
        this.category = category;
    }

    public boolean isPoi(){
        return type == type_d.POI;
    }

    public boolean isMapPoi(){
        return type == type_d.MAP_POI;
    }

    public boolean isMapCategory(){
        return type == type_d.MAP_CATEGORY;
    }

    public boolean isDatai(){
        return type == type_d.DATA;
    }

    public int getNid(){
        return nid;
    }

    public void setNid(int id){
        this.nid = id;
    }

    public type_d getType(){
        return this.type;
    }

    public void setType(type_d type){
        this.type = type;
    }

    public int getZoomLevel(){
        return this.zoomLevel;
    }

    public void setZoomLevel(int zoom_level){
        this.zoomLevel = zoom_level;
    }

    public Point getCenter(){
        return this.center;
    }

    public void setCenter (Point p){
        this.center = p;
    }

    public String getCategory(){
        return this.category;
    }

    public void setCategory (String category){
        this.category = category;
    }
}
