/*
 * Reads a slideshow recipe XML file into two lists ordered by time. Every photo element becomes a
 * Photo with its id and url_l. Each pattern element is then walked child by child: a timing
 * element sets the show time for the resource elements that follow it, and each resource's refId
 * is matched to a photo. The photo list keeps each photo's earliest show time, while the pattern
 * list holds one copy per distinct photo and show time. Both lists are replaced by sorted copies
 * and can be read through the getters after setRecipe returns.
 */
package com.draratro.xsp;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XssRecipeParser
{
    private static final String TAG = "XssRecipeParser";

    private static final String ELEMENT_PHOTO                   = "photo";
    private static final String ELEMENT_PATTERN                 = "pattern";
    private static final String ELEMENT_RESOURCE                = "resource";
    private static final String ELEMENT_TIMING                  = "timing";
    private static final String ATTR_ID                         = "id";
    private static final String ATTR_URL_L                      = "url_l";
    private static final String ATTR_REF_ID                     = "refId";
    private static final String ATTR_SHOW                       = "show";

    public static class Photo{
        public int id;
        public String url;
        /**
         * Earliest show time in any pattern, truncated to int. Integer.MAX_VALUE means the photo
         * was never referenced, so such photos sort to the end.
         */
        public int time;

        public Photo(int _id, String _url){
            id = _id;
            url = _url;
            time = Integer.MAX_VALUE;
        }
    }

    /**
     * Path of the last recipe that parsed successfully; it stays unchanged, initially empty, when
     * setRecipe fails.
     */
    private String mRecipePath = "";

    private Vector<Photo> mVecPhoto = null;
    /**
     * One entry per distinct id and time pair. Each entry is a separate Photo whose time is that
     * single showing, not the minimum.
     */
    private Vector<Photo> mVecPattern = null ;

    public XssRecipeParser(){
        mVecPhoto = new Vector<Photo>();
        mVecPattern = new Vector<Photo>();
    }

    public boolean setRecipe(String recipePath)
    {
        boolean succeeded = false;

        // Because the lists are cleared first, a failed parse leaves them empty or partly filled.
        mVecPhoto.clear();
        mVecPattern.clear();

        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;

                builder = dbfactory.newDocumentBuilder();
                Document doc = builder.parse(new File(recipePath));

                NodeList photoList = doc.getElementsByTagName(ELEMENT_PHOTO);
                for (int i=0;i<photoList.getLength();i++){
                    NamedNodeMap attributes = photoList.item(i).getAttributes();
                    // If a photo element lacks id or url_l, or has a non-integer id, an unchecked
                    // exception is thrown. None of the catch blocks below handle it, so it
                    // propagates out of setRecipe.
                    int id = Integer.valueOf(attributes.getNamedItem(ATTR_ID).getNodeValue()).intValue();
                    String url = attributes.getNamedItem(ATTR_URL_L).getNodeValue();
                    mVecPhoto.addElement(new Photo(id, url));
                }

                NodeList patternList = doc.getElementsByTagName(ELEMENT_PATTERN);
                for (int i=0;i<patternList.getLength();i++){
                    NodeList itemList = patternList.item(i).getChildNodes();

                    // timing holds the most recent timing sibling. Resources that come before any
                    // timing are skipped, and each later timing replaces the earlier one for the
                    // resources after it.
                    Node timing = null;
                    for (int j=0;j<itemList.getLength(); j++){
                        Node item = itemList.item(j);
                        if (item.getNodeName().equalsIgnoreCase(ELEMENT_TIMING)){
                            timing = item;
                        }else if (item.getNodeName().equalsIgnoreCase(ELEMENT_RESOURCE) && timing != null){
                            int id = Integer.valueOf(item.getAttributes().getNamedItem(ATTR_REF_ID).getNodeValue()).intValue();
                            // Resources whose refId matches no photo are ignored. If photo ids are
                            // duplicated, the first photo with that id is used.
                            Photo photo = findPhotoById(id);
                            if (photo != null){
                                // The show value is parsed as a double and truncated toward zero,
                                // so "1500.7" gives 1500.
                                int time = (int)(Double.parseDouble(timing.getAttributes().getNamedItem(ATTR_SHOW).getNodeValue()));
                                if (time < photo.time)
                                    photo.time = time;

                                // A linear scan ensures the same photo shown at the same time by
                                // several patterns is added only once. The same photo at a
                                // different time gets another entry.
                                boolean bAlreadyExist = false;
                                for(int k=0;k<mVecPattern.size();k++){
                                    if (photo.id == mVecPattern.elementAt(k).id &&
                                        time == mVecPattern.elementAt(k).time) {
                                        bAlreadyExist = true;
                                        break;
                                    }
                                }

                                if(!bAlreadyExist){
                                    Photo pattern = new Photo(photo.id, photo.url);
                                    pattern.time = time;
                                    mVecPattern.addElement(pattern);
                                }

                            }
                        }
                    }
                }


                // Both fields are reassigned to new sorted Vectors, so references taken from the
                // getters before this call keep their old contents.
                mVecPhoto = sortPhotoList(mVecPhoto);
                mVecPattern = sortPhotoList(mVecPattern);


                mRecipePath = recipePath;
                succeeded = true;
        }catch (IOException ex){
            Log.e(TAG, "IOException:recipe load error. path=" + recipePath);
        }catch(SAXException ex){
            Log.e(TAG, "SAXException:recipe load error. path=" + recipePath);
        }catch(ParserConfigurationException ex){
            Log.e(TAG, "ParserConfigurationException:recipe load error. path=" + recipePath);
        }

        return succeeded;
    }

    public String getRecipePath()
    {
        return mRecipePath;
    }

    /**
     * Returns the parser's own Vector, not a copy.
     */
    public Vector<Photo> getPhotoList()
    {
        return mVecPhoto;
    }

    public Vector<Photo> getPatternList()
    {
        return mVecPattern;
    }


    private Photo findPhotoById(int id)
    {
        Photo photo = null;
        // Linear search, repeated for every resource element.
        for (int i=0; i<mVecPhoto.size(); i++){
            if (mVecPhoto.elementAt(i).id == id){
                photo = mVecPhoto.elementAt(i);
                break;
            }
        }

        return photo;
    }

    /**
     * Insertion sort by time into a new Vector. Each element is placed before the first entry with
     * a strictly larger time, so equal times keep their input order. Example: times 3000, 1000,
     * 3000 give 1000, then the first 3000, then the second 3000.
     */
    private Vector<Photo> sortPhotoList(Vector<Photo> photos){


        Vector<Photo> vec = new Vector<Photo>();
        for (int i=0; i<photos.size(); i++){
            int index = 0;
            while(index < vec.size()){
                if (photos.elementAt(i).time < vec.elementAt(index).time) break;
                index ++;
            }
            vec.insertElementAt(photos.elementAt(i), index);
        }

        return vec;
    }


}
