/*
 * An item from the media store that can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order. CREATOR
 * rebuilds an item through that constructor. Every field except path is final, and type records
 * whether the item is a video or an image.
 */
package com.jaldavel.gallery;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreData implements Parcelable
{
   public  final long        rowId;
   public  final int         orientation;
   public  final long        dateModified;
   public  final long        dateTaken;
   /**
    * Unlike the other fields, path is not final and can be changed after construction.
    */
   public         String     path;
   public  final  MediaType  type;
   public  final  Uri        uri;
   public  final  String     mimeType;

   public enum MediaType
   {
      VIDEO, IMAGE
      }

   public MediaStoreData(long rowId, Uri uri, String mimeType, long dateTaken,
                         long dateModified, int orientation, String path, MediaType type)
      {
      this.rowId = rowId;
      this.uri = uri;
      this.dateModified = dateModified;
      this.mimeType = mimeType;
      this.orientation = orientation;
      this.path = path;
      this.type = type;
      this.dateTaken = dateTaken;
      }

   MediaStoreData(Parcel in) {
      rowId = in.readLong();
      // Reads follow the exact order that writeToParcel writes; the Uri travels in its string form
      // and is parsed back.
      uri = Uri.parse(in.readString());
      this.mimeType = in.readString();
      dateTaken = in.readLong();
      dateModified = in.readLong();
      orientation = in.readInt();
      path = in.readString();
      // The type is restored by constant name, and valueOf throws IllegalArgumentException for a
      // name that is not in MediaType.
      type = MediaType.valueOf(in.readString());
      }

   public static final Parcelable.Creator<MediaStoreData> CREATOR = new Parcelable.Creator<MediaStoreData>() {
      @Override
      public MediaStoreData createFromParcel(Parcel source) {
         return new MediaStoreData(source);
         }

      @Override
      public MediaStoreData[] newArray(int size) {
         return new MediaStoreData[size];
         }
      };

   @Override
   public int describeContents() {
      // Zero: no special objects such as file descriptors are written.
      return 0;
      }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(rowId);
      // uri and type are dereferenced here, so both must be non-null for writing to succeed.
      dest.writeString(uri.toString());
      dest.writeString(mimeType);
      dest.writeLong(dateTaken);
      dest.writeLong(dateModified);
      dest.writeInt(orientation);
      dest.writeString(path);
      dest.writeString(type.name());
      }

   @Override
   public String toString() {
      return "MediaStoreData{" +
             "rowId=" + rowId +
             ", uri=" + uri +
             ", mimeType='" + mimeType + '\'' +
             ", dateModified=" + dateModified +
             ", orientation=" + orientation +
             ", type=" + type +
             ", path=" + path +
             ", dateTaken=" + dateTaken +
             '}';
      }
   }
