/*
 * Runs one content update cycle against a server. It downloads a fresh checksum index and compares
 * it with the installed one. It then fetches, unpacks and registers each section entry whose
 * checksum changed, drops entries no longer listed, refreshes the themes file and promotes the new
 * index. Each stage returns a Result, and the cycle goes on only while that result is GO and the
 * shared AbstractDAB instance is not terminating. checkChecksums loads old_checksumd and
 * new_checksumd, and updateSections and _run then read them, so it must run first; subclasses map
 * the same relative names to a server address (makeURL) and a local file (makePath).
 */
package com.syvito.common;

import com.syvito.helper.LogHelper;
import com.syvito.helper.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class DABUpdateNew extends AbstractDABUpdate {
    // these are interfaces that MUST be implemented...
    public abstract String makeURL(String ... paths);
    public abstract String makePath(String ... paths);
    
    /**
     * Controls most debug logging here and, in _run, adds DABIO.FLAG_VERBOSE to download_flags.
     */
    boolean VERBOSE = true;
    
    // set this true to not worry if the checksums was built in the future (like for testing)
    boolean FORCE_IGNORE_CREATED = false;
    /**
     * When true, checkChecksums returns GO even if the master checksum is unchanged, so the
     * section pass runs; each guid is still compared on its own checksum, so only differing
     * entries are downloaded.
     */
    boolean FORCE_IGNORE_MASTER_CHECKSUM = false;
    
    /**
     * Parsed checksums-new.json; checkChecksums assigns it only after checksums.json parsed, then
     * updateSections and the Android version block in _run read it.
     */
    JSONObject new_checksumd = null;
    /**
     * Parsed checksums.json, the index of what is installed; the remove pass treats its guids as
     * the current local contents.
     */
    JSONObject old_checksumd = null;
    /**
     * Rebuilt at the end of every _run and left null unless the new index has a nonzero
     * android_code and non-empty android_version and android_url.
     */
    private AndroidMarketVersion androidMarketVersion;

    public AndroidMarketVersion getAndroidMarketVersion(){
        return androidMarketVersion;
    }
    
    /**
     * Passed unchanged to every DABIO.loadFromURLIntoFile call here; ORing in FLAG_VERBOSE again
     * on a later run leaves it as it is.
     */
    int download_flags = 31;
    
    // some section names: their exact form is really important - don't change willy-nilly. Trust me.
    public static final String SECTION_LOCATIOND = "locationd";
    public static final String SECTION_DIRD = "dird";
    public static final String SECTION_THEMED = "themed";
    /**
     * updateSections walks these in this order; each name is also a top-level key in both checksum
     * files, mapping guid to checksum.
     */
    public static final String[] sections = { SECTION_LOCATIOND, SECTION_DIRD, SECTION_THEMED };
    public static final String FILE_THEMES = "themes.json";
    public static final String FILE_CHECKSUMS = "checksums.json";
    /**
     * The download lands here rather than over checksums.json, and reset copies it across only
     * after every stage returned GO, so a failed cycle leaves the installed index for the next
     * comparison.
     */
    public static final String FILE_NEW_CHECKSUMS = "checksums-new.json";
    /**
     * Folder name used both on the server and locally for entry ZIPs; after unpacking, an entry's
     * files are read and removed under DIR_L/<guid>.
     */
    public static final String DIR_L = "l";

    @Override
    public void _run() {
        LogHelper.marker(true);
        LogHelper.debug(true, this, "started");
        if (VERBOSE) download_flags |= DABIO.FLAG_VERBOSE;
        
        AbstractDAB.instance.setUpdateStatus("Starting update cycle");
        
        // Each stage starts only when the previous one returned GO and no termination was
        // requested; reset has no termination check of its own, so once themes succeed the new
        // index is promoted.
        if (!AbstractDAB.instance.isTerminating()) {
            Result r = checkChecksums();
            if (r != Result.GO) {
                LogHelper.debug(true, this, "QUIT - because checkChecksums="+r);
            }
            else if (!AbstractDAB.instance.isTerminating()) {
                r = updateSections();
                if (r != Result.GO) {
                    LogHelper.debug(true, this, "QUIT - because this.updateSections="+r);
                }
                else if (!AbstractDAB.instance.isTerminating()) {
                    r = updateThemes();
                    if (r != Result.GO) {
                        LogHelper.debug(true, this, "QUIT - because this.updateThemes="+r);
                    }
                    else {
                        r = reset();
                        if (r != Result.GO) {
                            LogHelper.debug(true, this, "QUIT - because this.reset="+r);
                        }
                        else {
                            // Reached only when all four stages returned GO.
                            markApplicationForReset();
                        }
                    }
                }
            }
        }
        
        // we can set this even for errors, etc. because we
        // know we'll never get it.
        androidMarketVersion = new AndroidMarketVersion();
        // Read whichever stage ended the chain, so version info from a parsed new index is
        // published even if a section install failed.
        if (new_checksumd != null)
        {
            androidMarketVersion.code = ItemJSON.getInt(new_checksumd, "android_code",0);
            androidMarketVersion.version = ItemJSON.getString(new_checksumd, "android_version",null);
            androidMarketVersion.url = ItemJSON.getString(new_checksumd, "android_url",null);
        }
        if (androidMarketVersion.code == 0 || 
            StringHelper.isEmpty(androidMarketVersion.version) || 
            StringHelper.isEmpty(androidMarketVersion.url))
        {
            androidMarketVersion = null;
        }
        
        LogHelper.debug(true, this, "finished");
    }
    
    /**
     * Returns ERROR if the download fails or either file can't be parsed, STOP if the new index is
     * older or has the same master checksum, and GO otherwise.
     */
    public Result checkChecksums() {
        
        AbstractDAB.instance.setUpdateStatus("Downloading checksums");

        // UPDATED and UNCHANGED both continue, because in either case the file now at
        // checksums-new.json is parsed below.
        switch (DABIO.loadFromURLIntoFile(
                makeURL(FILE_CHECKSUMS),
                makePath(FILE_NEW_CHECKSUMS),
                download_flags
        )) {
        case UPDATED:
            LogHelper.debug(VERBOSE, this, "checkChecksums","new_checksums updated", "path=", makePath(FILE_NEW_CHECKSUMS), "url=", makeURL(FILE_CHECKSUMS));
            break;
        case UNCHANGED:
            LogHelper.debug(VERBOSE, this, "checkChecksums","new_checksums unchanged", "path=", makePath(FILE_NEW_CHECKSUMS), "url=", makeURL(FILE_CHECKSUMS));
            break;
        default:
            LogHelper.error(true, this, "checkChecksums","new_checksums download failed", "path=", makePath(FILE_NEW_CHECKSUMS), "url=", makeURL(FILE_CHECKSUMS));
            return Result.ERROR;
        }
        
        AbstractDAB.instance.setUpdateStatus("Processing checksums");

        // standard situation here
        old_checksumd = DABIO.loadJSONObjectFromFile(makePath(FILE_CHECKSUMS));
        if (old_checksumd == null) {
            LogHelper.error(true, this, "checkChecksums","PROBLEM: this.old_checksumd is empty", "file=", makePath(FILE_CHECKSUMS));
            return Result.ERROR;
        }
        
        // we should be good, now...
        // load checksums-new now
        new_checksumd = DABIO.loadJSONObjectFromFile(makePath(FILE_NEW_CHECKSUMS));
        if (new_checksumd == null) {
            LogHelper.error(true, this, "checkChecksums","PROBLEM: this.new_checksumd is empty", "file=", makePath(FILE_NEW_CHECKSUMS));
            return Result.ERROR;
        }
        
        // did the auto-builder be wrong about building checksums in the FUTURE?
        if (FORCE_IGNORE_CREATED) {
            LogHelper.error(true, this, "checkChecksums","debug flag FORCE_IGNORE_CREATED is set - not for production!");
        }
        else {
            String old_created = StringHelper.unnulled(ItemJSON.getString(old_checksumd, "created", null));
            String new_created = StringHelper.unnulled(ItemJSON.getString(new_checksumd, "created", null));
            // Equal values give 0 and go on to the master-checksum test; only a new value ordering
            // before the old one by StringHelper.compareTo stops the cycle.
            if (StringHelper.compareTo(new_created, old_created) < 0) {
                LogHelper.debug(true, this, "checkChecksums","new checksums.created is OUT-OF-DATE", 
                        "old_created=", old_created, 
                        "new_created=", new_created);
                return Result.STOP;
            }
            else {
                LogHelper.debug(VERBOSE, this, "checkChecksums","new checksums.created is GOOD",
                        "old_created=", old_created, 
                        "new_created=", new_created);
            }
        }

        // even this flag still calls all the important download,
        // install and remove logic.
        if (FORCE_IGNORE_MASTER_CHECKSUM) {
            LogHelper.error(true, this, "checkChecksums","debug flag FORCE_IGNORE_MASTER_CHECKSUM is set - not for production!");
            return Result.GO;
        }
        else {
            String old_master_checksum = StringHelper.unnulled(ItemJSON.getString(old_checksumd, "master_checksum", null));
            String new_master_checksum = StringHelper.unnulled(ItemJSON.getString(new_checksumd, "master_checksum", null));
            // Equal master checksums mean no section needs work, so STOP ends the cycle and
            // checksums.json is left as it is.
            if (StringHelper.isSame(new_master_checksum, old_master_checksum)) {
                LogHelper.debug(VERBOSE, this, "checkChecksums","new checksums.master_checksum is UNCHANGED - we're finished",
                        "old_master_checksum=", old_master_checksum, 
                        "new_master_checksum=", new_master_checksum);
                return Result.STOP;
            }
            else {
                LogHelper.debug(true, this, "checkChecksums","new checksums.master_checksum is CHANGED - we've work to do",
                        "old_master_checksum=", old_master_checksum,
                        "new_master_checksum=", new_master_checksum);
                
              return Result.GO;
            }
        }
    }

    /**
     * Returns STOP once termination is requested, the first non-GO from a ZIP install, or GO after
     * all sections; the finally block logs on every exit.
     */
    public Result updateSections() {
        LogHelper.debug(VERBOSE, this, "updateSections", "started");
        try {
            // check all sections - the order doesn't matter?
            for(String section : sections) {

                AbstractDAB.instance.setUpdateStatus("Updating section: "+section);
    
                LogHelper.debug(VERBOSE, this, "updateSections", "section=", section);
                if (AbstractDAB.instance.isTerminating()) return Result.STOP; // Note: explicit non-GO situations REALLY explicit.
                
                JSONObject new_sectiond = ItemJSON.getJSONObject(new_checksumd, section);
                // A section missing from the new file is skipped while the run still returns GO.
                // One missing from the local file counts as empty, so all its entries are fetched.
                if (new_sectiond == null) {
                    LogHelper.error(true, this, "updateSections", "BIG PROBLEM: this.new_checksumd.sectiond is empty???",
                            "section=", section);
                    continue;
                }
                
                JSONObject old_sectiond = ItemJSON.getJSONObject(old_checksumd, section); // Could be null!
                if (old_sectiond == null) {
                    LogHelper.error(true, this, "updateSections", "BIG PROBLEM: this.old_checksumd.sectiond is empty???",
                            "section=", section);
                    old_sectiond = new JSONObject();
                }

                
                // count how many files to add
                {
                    // First pass only counts, so progress can read n/total; e.g. new {a:1,b:2,c:3}
                    // against old {a:1,b:9} gives toadd 2 (b changed, c new).
                    int toadd = 0;
                    Iterator<String> add_iterator = new_sectiond.keys();
                    while (add_iterator.hasNext()) {
                        String new_guid = add_iterator.next();
                        if (AbstractDAB.instance.isTerminating()) return Result.STOP; // Note: explicit non-GO situations REALLY explicit.
                        String new_checksum  = ItemJSON.getString(new_sectiond, new_guid, null);
                        String old_checksum = ItemJSON.getString(old_sectiond, new_guid, null);
                        if (new_checksum == null) { // not sure how this could happen?
                            continue;
                        }
                        // A guid absent from the old section gives a null old_checksum, which
                        // differs from any non-null new one, so new guids count as changes.
                        if (!StringHelper.isSame(new_checksum, old_checksum)) {
                            toadd++;
                        }
                    }
                    
                    int added = 0;

                    // scan THROUGH the master checksum for the SECTION
                    // if the file in the MASTER is different that what is in our DB then
                    // we might have work to do.
                    Iterator<String> update_iterator = new_sectiond.keys();
                    while (update_iterator.hasNext()) {
                        
                        String new_guid = update_iterator.next();
                        if (AbstractDAB.instance.isTerminating()) return Result.STOP; // Note: explicit non-GO situations REALLY explicit.
    
                        // catch - do we have this guid???
                        String new_checksum  = ItemJSON.getString(new_sectiond, new_guid, null);
                        if (new_checksum == null) { // not sure how this could happen?
                            LogHelper.debug(true, this, "updateSections(update)", "MINOR PROBLEM: checksum was null for guid - don't expect this to happen?",
                                    "section=", section, "guid=", new_guid);
                            continue;
                        }
                        
                        // if the checksum changed allll bets are off - start a download
                        // this now is not that bad any more - if we are updating, we know
                        // that the file that already exists was never really good to begin with.
                        // IF - the past failure was do to power-off or network fail-away, then
                        // we are going to KILL it and try again because who knows what was wrong?
                        String old_checksum = ItemJSON.getString(old_sectiond, new_guid, null);
                        if (!StringHelper.isSame(new_checksum, old_checksum)) {
                            
                            // added is incremented before display, so the first download shows
                            // 1/toadd.
                            AbstractDAB.instance.setUpdateStatus("Download/update location: "+(++added)+"/"+toadd);

                            Result r = downloadUnpackAndSaveZipFile(section, new_guid, new_checksum);
                            // One failed install abandons the remaining guids and sections, so
                            // reset never runs and the next cycle compares against the same
                            // checksums.json and retries.
                            if (r != Result.GO) return r; // OMMG - get out of there NOW!
                        }
                        
                    }

                }
                
                
                {
                    // now scan through the LOCAL sectiond database - to see if we have any additional records that might
                    // bo to be removed
                    Iterator<String> remove_iterator = old_sectiond.keys();
                    // Runs after the download pass of the same section; a guid kept locally but
                    // dropped from the new section goes to LocationManager for removal, whatever
                    // the section.
                    while (remove_iterator.hasNext()) {
                        String old_guid = remove_iterator.next();
                        if (AbstractDAB.instance.isTerminating()) return Result.STOP; // Note: explicit non-GO situations REALLY explicit.
    
                        // catch - do we have this guid???
                        String old_checksum  = ItemJSON.getString(old_sectiond, old_guid, null);
                        if (old_checksum == null) { // not sure how this could happen?
                            LogHelper.debug(true, this, "updateSections(remove)", "MINOR PROBLEM: checksum was null for guid - don't expect this to happen?",
                                    "section=", section, "guid=", old_guid);
                            continue;
                        }
                        
                        
                        // Nope... do we have one locally that we have since REMOVED from the checksums?
                        // if so, we should remove it now.
                        String new_checksum = ItemJSON.getString(new_sectiond, old_guid, null);
                        // A missing or empty new checksum both count as removed.
                        if (StringHelper.isEmpty(new_checksum)) {
                            
                            AbstractDAB.instance.setUpdateStatus("Removing record");

                            LocationManager.instance.removeLocationByGUID(old_guid);
                        }

                    }


                }
            }
        }
        finally {
            LogHelper.debug(VERBOSE, this, "updateSections", "finished");
        }

        return Result.GO;
    }
    
    
    
    
    /**
     * Unlike the checksum index, themes.json is downloaded straight over its local copy; UPDATED
     * and UNCHANGED both yield GO.
     */
    public Result updateThemes() {
        
        AbstractDAB.instance.setUpdateStatus("Downloading themes");

        Result r;
        switch (DABIO.loadFromURLIntoFile(
                makeURL(FILE_THEMES),
                makePath(FILE_THEMES),
                download_flags
        )) {
        case UPDATED:
            LogHelper.debug(VERBOSE, this, "updateThemes","themes updated", "path=", makePath(FILE_THEMES), "url=", makeURL(FILE_THEMES));
            r = Result.GO;
            break;
        case UNCHANGED:
            LogHelper.debug(VERBOSE, this, "updateThemes","themes unchanged", "path=", makePath(FILE_THEMES), "url=", makeURL(FILE_THEMES));
            r = Result.GO;
            break;
        default:
            LogHelper.error(true, this, "updateThemes","themes download failed", "path=", makePath(FILE_THEMES), "url=", makeURL(FILE_THEMES));
            r = Result.ERROR;
            break;
        }
        
        return r;
    }
    
    /**
     * Installs one entry: reuses or downloads DIR_L/<guid>.zip, unpacks it into DIR_L, deletes
     * fixed auxiliary files, registers locationd entries from l.json and deletes the ZIP; returns
     * ERROR on a path, download or unzip failure.
     */
    Result downloadUnpackAndSaveZipFile(String section, String guid, String checksum) {
        
        String zip_path = makePath(DIR_L,guid+".zip");
        // Both the archive and the guid's folder must resolve inside DIR_L, so a guid whose
        // resolved path lands outside it is refused before any download or file change.
        if (!isInsideDirectory(makePath(DIR_L), zip_path) || !isInsideDirectory(makePath(DIR_L), makePath(DIR_L, guid))) {
            LogHelper.error(true, this, "downloadUnpackAndSaveZipFile", "guid does not name an entry inside the locations folder: CONTINUE=NO", "section=", section, "guid=", guid);
            return Result.ERROR;
        }
        // A ZIP already at this path is unpacked without downloading again.
        if (DABIO.isFile(zip_path)) {
            LogHelper.debug(VERBOSE, this, "downloadUnpackAndSaveZipFile", "zip file already downloaded","section=", section, "path=", zip_path);
        }
        else {  
            String zip_url = makeURL(DIR_L,guid+".zip");
            LogHelper.debug(VERBOSE, this, "downloadUnpackAndSaveZipFile", "must download ZIP file", "section=", section, "url=", zip_url, "path=", zip_path);
            
            switch (DABIO.loadFromURLIntoFile(zip_url, zip_path, download_flags)) {
            case UPDATED:
            case UNCHANGED:
                break;
            default:
                LogHelper.error(true, this, "downloadUnpackAndSaveZipFile", "ZIP file download failed: CONTINUE=NO","path=", zip_path, "url=", zip_url);
                return Result.ERROR;
            }
        }
   
        LogHelper.debug(VERBOSE, this, "unzip", "zip_path=", zip_path, "ORIGINAL_LOCATIONS_PATH=", makePath(DIR_L));
        // The archive goes into DIR_L itself, and the reads and removals below expect its files
        // under a guid-named folder; on failure the ZIP is deleted so a later attempt downloads it
        // afresh.
        if (!DABIO.unzip(zip_path, makePath(DIR_L))) {
            LogHelper.debug(VERBOSE, this, "unzip failed: CONTINUE=NO", "path=", zip_path);
            DABIO.removeFile(zip_path);
            return Result.ERROR;
        }

        // we must manually remove things like indexes... separated here, rather than "BIG WILD CARD"-based.
        DABIO.removeFile(makePath(DIR_L, guid, "l.plist"));
        DABIO.removeFile(makePath(DIR_L, guid, "p.html"));
        // Covers i0.jpg through i11.jpg, twelve names; removeFile results are not checked, so
        // absent files don't affect the outcome.
        for (int i = 0 ; i < 12; i++) {
            DABIO.removeFile(makePath(DIR_L, guid, "i"+i+".jpg"));
        }
        
        // Only locationd entries are registered with LocationManager; l.json is deleted below for
        // every section.
        if (StringHelper.isSame(section, DABUpdateNew.SECTION_LOCATIOND)) {
            JSONObject ld = DABIO.loadJSONObjectFromFile(makePath(DIR_L, guid, "l.json"));
            // A missing l.json only logs and still returns GO, so the guid is counted as installed
            // once reset copies the new index.
            if (ld == null) {
                LogHelper.error(true, this, "unzip", "could not find 'l.json' - maybe next time?", "guid=", guid);
            }
            else {
                LocationManager.instance.addOrUpdateLocation(ld);
            }
        }

        // must managually remove this too
        DABIO.removeFile(makePath(DIR_L, guid, "l.json"));
        DABIO.removeFile(zip_path);

        // should never happen
        if( new File(zip_path).exists()) {
            LogHelper.error(true, this, "unzip", "REMOVED ZIP FILE FAILED????", zip_path);
        }

        return Result.GO;
    }
    
    /**
     * Canonical paths fold "." and ".." and resolve symbolic links; with base "/d/l" this accepts
     * "/d/l/x.zip", rejects "/d/l/../x.zip" (canonical "/d/x.zip"), "/d/l2/x" (separator prevents
     * the prefix match) and "/d/l" itself, and any IOException counts as outside.
     */
    private static boolean isInsideDirectory(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Copying checksums-new.json over checksums.json makes the next cycle compare against what was
     * just installed; a failed copy returns ERROR, skipping ZIP cleanup and
     * markApplicationForReset.
     */
    public Result reset() {
        
        
        AbstractDAB.instance.setUpdateStatus("Resetting");

        String from_file = makePath(FILE_NEW_CHECKSUMS);
        String to_file = makePath(FILE_CHECKSUMS);

        if (!DABIO.copyFile(from_file, to_file)) {
            LogHelper.error(true, this, "reset", "could not rename files", "from_file=", from_file, "to_file=", to_file);
            return Result.ERROR;
        }
        
        // finally... remove all remaining ZIP files (no longer needed)
        String[] files = DABIO.listDirectory(makePath(DIR_L));
        // Only names ending in ".zip" are passed to removeFile; unpacked guid folders stay.
        for(int fi=0; fi < files.length; fi++) {
            if (files[fi].endsWith(".zip")) {
                LogHelper.debug(VERBOSE, this, "reset", "delete zipfile=", files[fi]);
                DABIO.removeFile(files[fi]);
            }
        }
        
        LogHelper.debug(true, this, "reset","new checksums is in place - ready to relaunch DB", "from_file=", from_file, "to_file=", to_file);
        return Result.GO;
    }

    
    /**
     * GO continues the chain in _run; STOP ends it normally (no change, outdated index or
     * termination); ERROR ends it after a failure; only a chain of GO reaches reset.
     */
    enum Result {
        GO,
        STOP,
        ERROR
    }
    
    
    
    
    /**
     * Android app release info taken from the new index's android_code, android_version and
     * android_url; _run exposes it only when all three are set.
     */
    public static class AndroidMarketVersion
    {
        public int        code;
        public String     version;
        public String     url;
        
        @Override
        public String toString()
        {
            // Fields are printed as they are, so null version or url appear as "null".
            return "AndroidMarketVersion[version="+version+";code="+code+";url="+url+"]";
        }
    }
}
