package app.tachimanga.cloud.enums;

/** Stand-in for the cloud service's data types (not served), in the order the processors run in. */
public enum DataType {
    Repo, Extension, Category, Manga, Chapter, History, TrackRecord, Tracker
}
