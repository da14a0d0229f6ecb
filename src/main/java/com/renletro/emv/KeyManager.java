/*
 * Stores and reads terminal keys and their owner data as named PED entries through
 * PosSecurityManager, keyed by an index and a numeric key type. keyFileName and ownerFileName turn
 * that pair into an entry name. The save and load methods convert between GBK strings, owner lists
 * and raw bytes around PedSetKeyEntry and PedGetKeyEntry. createEncFile creates a 16-byte
 * ENCKEY.key entry only when no valid one exists and no key entry is present, while
 * deleteAllPersistFiles removes key and owner entries by name pattern. All shared state lives in
 * the two static helpers.
 */
package com.renletro.emv;

import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.language.ErrorMessages;
import com.renletro.log.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyManager {



    /**
     * Default constructor 
     */
    public KeyManager(){

    }

    /**
     * Used only by createEncKey to obtain the 16 bytes for ENCKEY.key.
     */
    private static PedKeyManager random  = new PedKeyManager();

    /**
     * A single PED handle fetched when the class loads, through which every key and owner entry is
     * read or written.
     */
    private static PosSecurityManager security =   PosSecurityManager.getDefault();
/**
     * 以GBK编码读取密钥
     * @param index
     * @param keyType
     * @return
     * @throws Exception
     */
    public static String  readKeyAsString(int index,int keyType) throws Exception{
    	// Returns null when the entry can't be read or GBK is unsupported. Otherwise it decodes
    	// the bytes that loadKey returns unchanged from the PED.
    	byte[] data = loadKey(index,keyType);
    	String datastring = null;
 		if (data!=null) {
 			try {
				datastring = new String(data,"GBK");
			} catch (UnsupportedEncodingException e) {
 				e.printStackTrace();
				return null;
			}
		}

 		return datastring;

    }
    /**
     * 删除密钥与owner 文件
     * @throws Exception
     */
    public static void deleteAllPersistFiles() throws Exception {
		SdkVersion.setVersion("2.0.17_20161222");
		  LogUtil.debug(KeyManager.class,"----deleteAllPersistFiles----");
		// Every entry is listed with an empty filter and matched by isKeyFile. Owner entries such
		// as owner3TMK.key are deleted too, because they contain TMK.key, while SNK.key and
		// ENCKEY.key entries are left in place.
		String[] needDeleteFiles = 	security.PedListKeyEntry("");
		if (needDeleteFiles!=null) {
			int length =  needDeleteFiles.length;
			
			LogUtil.debug(KeyManager.class,"needDeleteFiles.length"+length);
			for (String string : needDeleteFiles) {
				LogUtil.debug(KeyManager.class,"deleteAllPersistFiles["+string+"]");
				if (isKeyFile(string)) {
					LogUtil.debug(KeyManager.class,"执行删除");
					security.PedDeleteKeyEntry(string);
				}
			}
			
		} else {
			LogUtil.debug(KeyManager.class,"needDeleteFiles为null");
		}
	}

    /**
     * 以GBK编码保存密钥
     * @param index
     * @param keyType
     * @param datastr
     * @return
     * @throws Exception
     */
    public static  boolean saveKeyAsString(int index,int keyType, String datastr) throws Exception{

        // This check counts characters, not bytes. For ASCII text the GBK byte count is the same,
        // so saveKey's 16-byte minimum is then also met.
        if (datastr == null || datastr.length() < 16 ) {
        	LogUtil.debug(KeyManager.class,"SaveKey[密钥数据异常，为null或者不为8的倍数]");
            return false;
        }
        
        byte[] data = null;
        try {
            data = datastr.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        return saveKey(index,keyType,data);

    }

    /**
     * 保存owner数据
     * @param index
     * @param keyType
     * @param owner
     * @return
     * @throws Exception
     */
    public static boolean saveKeyOwnerList(int index,int keyType, List<Object> owner) throws Exception{
    	if (owner == null) {
    		LogUtil.debug(KeyManager.class,"SaveKeyOwner[密钥owner数据异常，为null]");
    		return false;
    	}

    	String onwerString = owner.toString();
    	LogUtil.debug(KeyManager.class,"owner列表为 "+onwerString);
    	// The list is stored in DataSerializer's string form and read back by loadKeyOwnerList
    	// through DataSerializer.parseList.
    	String dataString = DataSerializer.serializeList(owner);

    
    	return saveKeyOwnerAsString(index,keyType,dataString);
    }

    /**
     * 保存密钥
     * @param index
     * @param keyType
     * @param key
     * @return
     * @throws Exception 
     */
    public static   boolean saveKey(int index, int keyType, byte[] key) throws Exception{

        // Sets the SDK version before touching the PED, as every method here that calls the PED
        // directly does.
        SdkVersion.setVersion("2.0.17_20161222");
        LogUtil.debug(KeyManager.class,"SaveKey>>>>>>>");
        String keyFileName = 	keyFileName(index, keyType);
        String msg = null;
        if (key==null) {
        	msg = "SaveKey[key == null]";
		} else {
        	msg = "SaveKey[key.length] "+key.length;
		}
        
        LogUtil.debug(KeyManager.class,msg);
        LogUtil.debug(KeyManager.class,"key ");
        // Anything under 16 bytes is rejected before the PED is touched.
        if (key == null || key.length < 16) {
        	LogUtil.debug(KeyManager.class,"SaveKey[密钥数据异常，为null或者小于16]");
            return false;
        }
        
        LogUtil.debug(KeyManager.class,"SaveKey[准备加密数据]");
        // wrapKey returns the same array, so the bytes written are exactly the caller's key.
        byte[] protect = wrapKey(key);
        int ret = security.PedSetKeyEntry(keyFileName,protect);
        // Only a PED result of 0 counts as success. Any other code becomes false without being
        // logged.
        if (ret==0) {
			return true;
		} else {
			return false;
		}
    }

    /**
     * Matches by substring, so key entries (3TMK.key) and owner entries (owner3TMK.key) both
     * count. SNK names, ENCKEY.key and the fallback .key names do not.
     */
    private static boolean isKeyFile(String keyFileName) {
		if (keyFileName.contains("TLK.key")) {
			return true;
		} else if (keyFileName.contains("TMK.key")) {
			return true;
		} else if (keyFileName.contains("TAK.key")) {
			return true;
		} else if (keyFileName.contains("TDK.key")) {
			return true;
		} else if (keyFileName.contains("TEK.key")) {
			return true;
		} else if (keyFileName.contains("TPK.key")) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Returns its argument unchanged. unwrapKey does the same, so stored and loaded bytes are
     * identical.
     */
    private static byte[] wrapKey(byte[] key) throws Exception{

        return key;

    }

    /**
     * ENCKEY不存在且没有使用中的密钥文件时，创建保护密钥
     * @throws Exception
     */
    public static void createEncFile() throws Exception {
        LogUtil.debug(KeyManager.class,"createEncFile");
        SdkVersion.setVersion("2.0.17_20161222");
        PosByteArray existing = new PosByteArray();
        // An existing ENCKEY.key is accepted only when it is exactly 16 bytes long. A read failure
        // or any other length falls through to the checks below.
        if (security.PedGetKeyEntry("ENCKEY.key", existing) == 0 && existing.len == 16) {
        	LogUtil.debug(KeyManager.class,"已经存在ENCKEY文件");
        	return;
        }
        String[] allFiles = security.PedListKeyEntry("");
        boolean needCreate = true;
        if (allFiles != null) {
        	int length = allFiles.length;
        	LogUtil.debug(KeyManager.class,"allFiles.length"+length);
        	for (String string : allFiles) {
        		LogUtil.debug(KeyManager.class,"deleteAllPersistFiles["+string+"]");
        		// Any matching entry blocks creation. The loop keeps going, but the outcome is
        		// already fixed.
        		if (isKeyFile(string)) {
        			LogUtil.debug(KeyManager.class,"存在使用中的密钥文件,终端在format之前不创建安全保护密钥");
        			needCreate = false;
        		}
        	}
        }
        if (needCreate) {
        	createEncKey();
        }
    }

    /**
     * 保存owner
     * @param index
     * @param keyType
     * @param data
     * @return
     * @throws Exception 
     */
    public static boolean saveKeyOwnerAsString(int index, int keyType, String data) throws Exception{

    	// Unlike saveKeyAsString there is no minimum length, so an empty string is passed on as
    	// zero bytes.
    	if (data == null) {
    		LogUtil.debug(KeyManager.class,"SaveKeyOwner[密钥owner数据异常，为null]");
    		return false;
    	}
    	byte[] ownderbyte = null;
    	try {
    		ownderbyte = data.getBytes("GBK");
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    		return false;
    	}

    	return saveKeyOwner(index,keyType,ownderbyte);

    }
    /**
     * 保存owner
     * @param index
     * @param keyType
     * @param owner
     * @return
     * @throws Exception 
     */
    public static  boolean saveKeyOwner(int index, int keyType, byte[] owner) throws Exception{
        SdkVersion.setVersion("2.0.17_20161222");
        String ownerFileName = 	ownerFileName(index, keyType);
        if (owner == null) {
        	LogUtil.debug(KeyManager.class,"SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        }

        // Owner data is written as it is, with no wrapKey step and no length check.
        int ret = security.PedSetKeyEntry(ownerFileName, owner);
        
        if (ret==0) {
			return true;
		} else {
			return false;
		}
    }

    /**
     * 加载密钥
     * @param index
     * @param keyType
     * @return
     * @throws Exception
     */
    public static  byte[] loadKey(int index, int keyType) throws Exception{
        SdkVersion.setVersion("2.0.17_20161222");
        String keyFileName = 	keyFileName(index, keyType);
        PosByteArray entry = new PosByteArray();
        // On success the raw entry buffer is returned through unwrapKey, and any nonzero result
        // yields null.
        int ret = security.PedGetKeyEntry(keyFileName,entry);
    	
    	LogUtil.debug(KeyManager.class,"SNK密钥获取成功 ");
        if (ret==0) {
			return unwrapKey(entry.buffer);
		} else {
			return null;
		}

    }

    private static byte[] unwrapKey(byte[] data) throws Exception{

        return data;

    }

    /**
     * 加载owner
     * @param index
     * @param keyType
     * @return
     * @throws Exception
     */
    public static  List<Object> loadKeyOwnerList(int index, int keyType) throws Exception{

    	// A null owner string, whether from a missing entry or a GBK failure, gives null rather
    	// than an empty list.
    	String ownerString = loadOwnerAsString(index,keyType);
    	LogUtil.debug(KeyManager.class,"data列表为 "+ownerString);

    	if (ownerString==null) {
			return null;
		} else {
	    	return DataSerializer.parseList(ownerString);
		}
    }

    private static void createEncKey() throws Exception{
        SdkVersion.setVersion("2.0.17_20161222");
        LogUtil.debug(KeyManager.class,"createEncKey");

        // Requests 16 bytes from the PedKeyManager. A null result or any other length is treated
        // as failure.
        PosByteArray protect = random.getRandom(16);

        LogUtil.debug(KeyManager.class,"保护密钥成功生成  ");
        if (protect!=null && protect.len==16) {
        	
		} else {
			LogUtil.debug(KeyManager.class,"保护密钥生成失败");
			// Failure is raised as an Exception whose text ErrorMessages picks from the Chinese
			// and English messages.
			throw new Exception(ErrorMessages.getInstance().getMessage("保护密钥生成失败","Failed to protect key generation"));
		}
        
        // The entry is written under the fixed name that createEncFile checks, so after a
        // successful run later createEncFile calls return early.
        int ret = security.PedSetKeyEntry("ENCKEY.key", protect.buffer);

        if (ret==0) {
        	LogUtil.debug(KeyManager.class,"保护密钥载入成功!!!");
		} else {
			LogUtil.debug(KeyManager.class,"保护密钥载入失败");
			throw new Exception(ErrorMessages.getInstance().getMessage("保护密钥载入失败","Failed to protect key load"));
		}
    }

    /**
     * 以GBK字符串编码读取owner
     * @param index
     * @param keyType
     * @return
     * @throws Exception
     */
    public static String loadOwnerAsString(int index, int keyType) throws Exception{
    	// Mirrors readKeyAsString, but reads from the owner entry for the same index and type.
    	byte[] ownerdata = loadOwnerBytes(index,keyType);
    	String result = null;
    	if (ownerdata!=null) {
    		try {
    			result = new String(ownerdata,"GBK");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    			return null;
    		}
    	}
    	return result;
    }

    /**
     * 加载owner原始数据
     * @param index
     * @param keyType
     * @return
     * @throws Exception
     */
    public static byte[] loadOwnerBytes(int index,int keyType) throws Exception{

        SdkVersion.setVersion("2.0.17_20161222");
        String ownerFileName = 	ownerFileName(index, keyType);

        PosByteArray entry = new PosByteArray();
        // Null is returned both when the read fails and when it succeeds with a null buffer.
        int ret = security.PedGetKeyEntry(ownerFileName, entry);
        byte[] owner = null;
        if (ret==0) {
			owner = entry.buffer;
		}
        if (owner == null) {
        	return null;
        }

		return owner;
    }

    /**
     * 根据密钥类型与索引获取密钥文件名
     * @param index
     * @param keyType
     * @return
     */
    public static String keyFileName(int index, int keyType) {

    	// Entry names are the decimal index followed by a type suffix. Index 3 with type 2 gives
    	// 3TMK.key, type 16 gives 3SNK.key, and an unlisted type such as 7 gives 3.key.
    	String keyname = ""+index;
    	String result;
        switch (keyType) {
            case 1:
                result = keyname + "TLK.key";
                break;
            case 2:
                result = keyname + "TMK.key";
                break;
            case 3:
                result = keyname + "TPK.key";
                break;
            case 4:
                result = keyname + "TAK.key";
                break;
            case 5:
                result = keyname + "TDK.key";
                break;
            case 6:
                result = keyname + "TEK.key";
                break;
            case 16:
            	result = keyname + "SNK.key";
            	break;
            default:
            	LogUtil.debug(KeyManager.class,"getFileName[传入异常KeyType]");
                result = keyname + ".key";
                break;
        }
        LogUtil.debug(KeyManager.class,"getFileName >>>>>"+result);
        return result;
    }
    /**
     * 根据密钥类型与索引获取owner文件名
     * @param index
     * @param keyType
     * @return
     */
    public static String ownerFileName(int index, int keyType){
    	// Uses the same suffix table as keyFileName with an owner prefix, so index 3 with type 4
    	// gives owner3TAK.key, and key and owner entries never share a name.
    	String keyname = "owner"+index;

    	String result;
    	switch (keyType) {
    	case 1:
    		result = keyname + "TLK.key";
    		break;
    	case 2:
    		result = keyname + "TMK.key";
    		break;
    	case 3:
    		result = keyname + "TPK.key";
    		break;
    	case 4:
    		result = keyname + "TAK.key";
    		break;
    	case 5:
    		result = keyname + "TDK.key";
    		break;
    	case 6:
    		result = keyname + "TEK.key";
    		break;
    	case 16:
    		result = keyname + "SNK.key";
    		break;
    	default:
    		LogUtil.debug(KeyManager.class,"getOwnerFileName[传入异常KeyType]");
    		result = keyname + ".key";
    		break;
    	}
    	LogUtil.debug(KeyManager.class,"getOwnerFileName >>>>>"+result);
    	return result;
    }

}
