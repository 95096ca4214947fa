package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread. Each status change is
 * also written to SharedPreferences, so other components can read it through getStatus without
 * binding to the service.
 */
public class Audioplayer_1608203896_5d47dc0a76_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608203896_5d47dc0a76.PlaylistManager.";
  
  // ACTION_LOAD e ACTION_EXPAND sono actions interne richieste
  // dalle activity tramite l'invio di un intent al service
  private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // azioni trasmesse tramite broadcast quando lo stato della playlist cambia
  public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

  // prefisso dei parametri passati insieme agli intent
  private static final String EXTRA_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.";

  // parametri passati insieme agli intent con le actions
  private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  // altri parametri passati tramite broadcast intent
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS      = EXTRA_PREFIX + "STATUS";
  
  // chiavi utilizzate per salvare informazioni quali lo stato della playlist
  private static final String SHARED_PREFS_NAME = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608203896_5d47dc0a76.PlaylistManager";
  private static final String KEY_STATUS        = "STATUS";
  
  // tiene il riferimento alla playlist caricata/espansa più di recente
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audioplayer_1608203896_5d47dc0a76_PlaylistManager() {
    super("Audioplayer_1608203896_5d47dc0a76_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // inizializza il LocalBroadcastManager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A store is never forced to CANCELLED while the status is SAVING, so stopping the service does
   * not interrupt a save in progress.
   */
  @Override
  public void onDestroy() {
    // se non è in corso il salvataggio della playlist
    // e lo store è ancora attivo, forza il cambio di stato a CANCELLED
    if ((status != PlaylistStatus.SAVING) && (store != null) &&
        (store.isLoading() || store.isSaving())) {
      store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    // se è in corso l'espansione della playlist
    // o il caricamento della playlist espansa (operazioni I/O asincrone)
    // e non sono state interrotte, le interrompe
    if ((expander != null) &&
        (expander.isExpanding() || expander.isLoading())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    
    // se non ci sono nuove richieste da gestire esce con un ritorno
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    
    // se la playlist deve essere caricata recuperando l'elenco delle tracce da un file
    if (ACTION_LOAD.equals(action)) {
      
      // aggiorna lo stato
      setStatus(PlaylistStatus.LOADING);
      
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // valore predefinito corrispondente a un giorno
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
      
      // controlla che il nome del file sia valido e specificato
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      // carica l'elenco delle tracce da un file
      final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      
      // controlla l'avvenuta cancellazione della operazione di caricamento
      // o dell'eventuale operazione di espansione richiesta in precedenza
      if (cancelled
          || ((store != null) && store.isCancelled())
          || ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      // se la playlist è nulla vuol dire che il controllo del file ha dato esito negativo
      if (playlist == null) {
        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        // It is still LOADING if the store reported failure without throwing.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS  , status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      
      // in caso di successo, comunica che la playlist è stata caricata
      if (playlist != null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so a receiver that calls getCurrentPlaylist
        // sees the new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME   , filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    
    // se tutte le playlist devono essere unificate tra loro
    // trasferendo l'elenco completo delle tracce all'AudioService
    // ed eventualmente salvando la playlist espansa nella memoria di massa
    } else if (ACTION_EXPAND.equals(action)) {
      
      // aggiorna lo stato
      setStatus(PlaylistStatus.EXPANDING);
      
      // crea il riferimento alla playlist di base
      final Playlist basePlaylist = currentPlaylist;
      // EXPAND requires an earlier successful LOAD, or a call to setCurrentPlaylist. Without one
      // it ends at once with ERROR_EXPANDING.
      if (basePlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      
      final String basePlaylistId = basePlaylist.id;
      
      // recupera la configurazione delle tracce
      // (id delle risorse stringa che contengono le informazioni)
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      
      // recupera il nome del file in cui salvare la playlist
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // controlla se la playlist espansa deve essere salvata nella memoria di massa
      final boolean saveAfterExpanding = (!"".equals(filename))
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      Playlist expandedPlaylist = null;
      
      // controlla se è stata richiesta la cancellazione dell'operazione
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, basePlaylist.id);
        return;
      } else if (basePlaylist != null) {
        
        // l'istanza di Resources è necessaria per le funzioni del builder
        // che si occuperanno di recuperare le playlist aggiuntive
        final Resources resources = getResources();
        if (resources != null) {
          
          // inizializza il costruttore
          expander = new Playlist.PlaylistExpander(
              basePlaylist.id,
              basePlaylist.title);
          
          if (expander != null) {
            
            // estrae gli array delle risorse stringa dalle configurazioni
            final String[] filenames = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            
            // copia i dati della playlist di base nel costruttore
            expander.files            = basePlaylist.files;
            expander.descriptions     = basePlaylist.descriptions;
            expander.titles           = basePlaylist.titles;
            expander.trackTypes       = basePlaylist.trackTypes;
            
            // inizio espansione della playlist
            expandedPlaylist = expander
              .fromArrays(filenames, titles, descriptions, trackTypes)
              .build();
          }
        }
      }
      
      // controlla che non sia stata richiesta la cancellazione dell'operazione
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, basePlaylistId);
        return;
      }
      
      // controlla se la creazione della playlist espansa è riuscita
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, basePlaylistId);
        return;
      }
      
      // la playlist di base è stata espansa correttamente
      // quindi la playlist espansa può essere trasferita al service
      AudioService.onPlaylistExpanded(expandedPlaylist);
      
      // trasferisce la playlist espansa al player
      if (expandedPlaylist != null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Once replaced, currentPlaylist is the expanded playlist, so a later EXPAND or SAVE works
        // from it, not from the loaded one.
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      
      // è stata richiesta anche la creazione del file
      // contenente la playlist espansa
      if (saveAfterExpanding) {
        // Saving happens after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        savePlaylist(expandedPlaylist, filename);
      }
      
    // se la playlist corrente deve essere salvata in memoria di massa
    } else if (ACTION_SAVE.equals(action)) {
      
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // If nothing has been loaded or set, currentPlaylist is null and this ends with
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
      
    } else if (ACTION_CANCEL.equals(action)) {
      // la cancellazione è gestita in onStartCommand
    }
  }
  
  /**
   * This runs on the main thread before the intent is queued. That lets a cancel reach the load or
   * expansion the worker is running right now. The cancelled flag is never reset, so every later
   * LOAD or EXPAND handled by this instance ends as cancelled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null)
        && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * commit writes synchronously, so a reader calling getStatus sees the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(KEY_STATUS, status);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    
    Playlist playlist = null;
    
    store = new Playlist.PlaylistStore();
    
    try {
      final long currentTimeMillisecs = System.currentTimeMillis();
      
      store.load(this, filename);
      
      // se l'operazione è stata cancellata oppure non è riuscita
      // la playlist non viene creata
      if (store.isCancelled()
          || store.isFailed()) {
        return null;
      }

      // Example: with a limit of 86,400,000 ms, a store saved 90,000,000 ms ago is STALE. A
      // negative age, meaning a timestamp later than now, is treated as stale too.
      final long playlistAgeMillisecs = currentTimeMillisecs - store.timestamp;
      
      // se la playlist è troppo vecchia
      if ((maxAgeMillisecs > 0) 
          && ((playlistAgeMillisecs < 0)
              || (playlistAgeMillisecs > maxAgeMillisecs))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      // crea l'oggetto contenente la playlist
      playlist = store.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      
      // passa la playlist caricata al servizio
      AudioService.onPlaylistLoaded(playlist);
      
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
      playlist = null;
      
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      playlist = null;
    }
    
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    
    // se la playlist oppure il nome del file sono nulli
    // oppure non sono valorizzati, non ha senso proseguire con il salvataggio
    if ((playlist == null)
        || (filename == null)
        || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // The save store replaces the load store, so cancellation and onDestroy now act on the save.
    store = new Playlist.PlaylistStore(playlist);
    
    try {
      store.save(this, filename);
      // A cancelled or failed store stops without throwing; that write is not SAVED.
      if (store.isCancelled() || store.isFailed()) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void broadcastSaved(String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * EXTRA_STATUS is taken from the current status, so setStatus must be called before this method.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Recupera lo stato della playlist a partire dalle impostazioni
   * salvate in precedenza su file con la chiave KEY_STATUS.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // accede alle impostazioni salvate nello shared preferences
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);
    
    if (sharedPreferences != null) {
      // recupera il valore dell'ultimo stato salvato
      if (sharedPreferences.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(
            sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }
  
  /**
   * Salva il valore passato nelle SharedPreferences con l'id indicato.
   */
  private void putStatus(final String id, final PlaylistStatus status) {

    // accede alle impostazioni salvate nello shared preferences
    final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);
    
    if (sharedPreferences != null) {

      // ottiene l'istanza per la modifica dei valori
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(id, status.name());
        // salva il nuovo stato
        editor.commit();
      }
    }
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  // crea un intent contenente il comando al PlaylistManager
  // per caricare una playlist da un file
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608203896_5d47dc0a76_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 means a playlist loaded through this intent is never rejected as stale.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Imposta la playlist corrente.
   * 
   * @param currentPlaylist
   *            riferimento alla playlist corrente.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1608203896_5d47dc0a76_PlaylistManager.currentPlaylist = currentPlaylist;
  }
  
  /**
   * Controlla se lo stato della playlist sia 'in corso di espansione'.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Controlla se lo stato della playlist sia 'in corso di caricamento'
   * oppure 'in corso di espansione'.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Controlla se lo stato della playlist sia 'in corso di salvataggio'
   * oppure 'in corso di espansione'.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }
}
