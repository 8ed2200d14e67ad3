/*
 * Reads and writes the encrypted save file and decrypts bundled atlas pages and stage text with
 * javax.crypto cipher streams. The save is a run of <name:value> records: saveProfile writes the
 * device record first, and loadProfile requires that record before it accepts any others. Image
 * bytes become textures through loadTexture, and tutorial text is read without decryption.
 */
package app.effects;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class ProfileStorage {

    /**
     * Both loadProfile and saveProfile open the file at this path.
     */
    public static String savePath = "";

    /**
     * Decodes encoded image bytes into a Pixmap and uploads it as a Texture. The pixmap is then
     * disposed because the texture keeps its own copy, and the caller owns disposing the texture.
     */
    public static Texture loadTexture(byte[] data) {
        Pixmap pixmap = new Pixmap(data, 0, data.length);
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }

    /**
     * Joins the characters in order by repeated concatenation.
     */
    private static String charsToString(char[] chars) {
        String c = "";
        for (int i = 0; i < chars.length; i++) {
            c += chars[i];
        }
        return c;
    }

    /**
     * Changes the array in place and returns the same array. dir 1 subtracts 1 from every byte,
     * and any other dir adds the byte's index, wrapping on overflow. For example, {10,10,10}
     * becomes {9,9,9} or {10,11,12}.
     */
    private static byte[] shiftBytes(byte[] data, int dir) {
        for (int i = 0; i < data.length; i++) {
            if (dir == 1) {
                data[i] -= 1;
            } else {
                data[i] += i;
            }
        }
        return data;
    }

    /**
     * Decrypts in 8-byte reads and appends to res. On each read that leaves a '>' in res, it
     * handles the leading record by its name prefix, then drops it. Values are the text between
     * ':' and '>', so "<maxStage:12>" sets maxStage to 12. A non-numeric scalar value throws
     * NumberFormatException out of this method.
     */
    public static void loadProfile() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (Gdx.files.absolute("").exists()) {
            FileInputStream stream = new FileInputStream(savePath + "");
            SecretKeySpec keySpec = new SecretKeySpec(shiftBytes(new byte[]{}, 1), charsToString(new char[]{}));
            Cipher cipher = Cipher.getInstance(charsToString(new char[]{}));
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            CipherInputStream in = new CipherInputStream(stream, cipher);
            byte[] b = new byte[8];
            int i;
            String res = "";
            Boolean valid = false;
            while ((i = in.read(b)) != -1) {
                res += new String(b, 0, i);
                if (res.contains(">")) {
                    // Until a device record is accepted, a leading record without "device" resets
                    // the profile and stops reading. After acceptance, valid stays true and
                    // records are parsed as data.
                    if (!valid) {
                        if (res.contains("device")) {
                            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                                valid = true;
                            } else {
                                if (res.contains("")) {
                                    valid = true;
                                } else if (res.contains("device")) {
                                    valid = true;
                                }
                            }
                        } else {
                            Gdx.app.log("Profile", "device id not found.");
                            GameProfile.resetProfile();
                            break;
                        }
                    } else if (res.length() > 8 && res.substring(0, 9).contains("freeSpin")) {
                        GameProfile.freeSpins = Integer.parseInt(res.substring(res.indexOf(":") + 1, res.indexOf(">")));
                    } else if (res.length() > 7 && res.substring(0, 8).contains("pending")) {
                        if (Integer.parseInt(res.substring(res.indexOf(":") + 1, res.indexOf(">"))) == 1) {
                            GameProfile.pendingUpload = true;
                        } else {
                            GameProfile.pendingUpload = false;
                        }
                    } else if (res.length() > 13 && res.substring(0, 14).contains("uploadedStage")) {
                        GameProfile.uploadedStage = Integer.parseInt(res.substring(res.indexOf(":") + 1, res.indexOf(">")));
                    } else if (res.length() > 12 && res.substring(0, 13).contains("uploadedStar")) {
                        GameProfile.uploadedStars = Integer.parseInt(res.substring(res.indexOf(":") + 1, res.indexOf(">")));
                    } else if (res.length() > 8 && res.substring(0, 9).contains("lastSpin")) {
                        GameProfile.lastSpinTime.setTimeInMillis(Long.parseLong(res.substring(res.indexOf(":") + 1, res.indexOf(">"))));
                    } else if (res.length() > 8 && res.substring(0, 9).contains("maxStage")) {
                        GameProfile.maxStage = Integer.parseInt(res.substring(res.indexOf(":") + 1, res.indexOf(">")));
                    } else if (res.length() > 5 && res.substring(0, 6).contains("stars")) {
                        // Brackets are stripped and the values split on commas, so
                        // "<stars:[3,2,0]>" yields a 3-element array. Array lengths come from the
                        // file rather than from resetProfile's 100, and a slot that fails to parse
                        // keeps 0.
                        String s = res.substring(res.indexOf(":") + 1, res.indexOf(">")).replaceAll("\\[", "").replaceAll("\\]", "");
                        String[] arr = s.split(",");
                        GameProfile.stars = new int[arr.length];
                        for (int k = 0; k < GameProfile.stars.length; k++) {
                            try {
                                GameProfile.stars[k] = Integer.parseInt(arr[k]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (res.length() > 10 && res.substring(0, 11).contains("highscores")) {
                        String s = res.substring(res.indexOf(":") + 1, res.indexOf(">")).replaceAll("\\[", "").replaceAll("\\]", "");
                        String[] arr = s.split(",");
                        GameProfile.highscores = new int[arr.length];
                        for (int k = 0; k < GameProfile.highscores.length; k++) {
                            try {
                                GameProfile.highscores[k] = Integer.parseInt(arr[k]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (res.length() > 5 && res.substring(0, 6).contains("items")) {
                        String s = res.substring(res.indexOf(":") + 1, res.indexOf(">")).replaceAll("\\[", "").replaceAll("\\]", "");
                        String[] arr = s.split(",");
                        GameProfile.items = new int[arr.length];
                        for (int k = 0; k < GameProfile.items.length; k++) {
                            try {
                                GameProfile.items[k] = Integer.parseInt(arr[k]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Removes the handled record through its '>' and keeps any bytes of the next
                    // record that are already read.
                    res = res.substring(res.indexOf(">") + 1, res.length());
                }
            }
            in.close();
        } else {
            // When the save is not found, a default profile is used.
            Gdx.app.log("Profile", "profile not found.");
            GameProfile.resetProfile();
        }
    }

    /**
     * Returns null when the .atlas description is missing, and otherwise parses it with y flipped.
     * Page i is read from atlasName, then atlasName2, atlasName3 and so on. Each existing page
     * file is decrypted into a buffer sized from the stored file's length, which is read once more
     * through readFileBytes. The result becomes that page's texture, and pages without a file are
     * left as parsed.
     */
    public static TextureAtlas.TextureAtlasData loadAtlasData(String atlasName) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (!Gdx.files.internal("data/" + atlasName + ".atlas").exists()) {
            return null;
        }
        TextureAtlas.TextureAtlasData data = new TextureAtlas.TextureAtlasData(Gdx.files.internal("data/" + atlasName + ".atlas"), Gdx.files.internal("data/" + atlasName + ".atlas").parent(), true);

        for (int i = 0; i < data.getPages().size; i++) {
            String pageName = i > 0 ? atlasName + (i + 1) : atlasName;
            FileHandle fh = Gdx.files.internal("data/" + pageName + charsToString(new char[]{}));
            if (fh.exists()) {
                SecretKeySpec keySpec = new SecretKeySpec(shiftBytes(new byte[]{}, 0), charsToString(new char[]{}));
                Cipher cipher = Cipher.getInstance(charsToString(new char[]{}));
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                InputStream stream = fh.read();
                CipherInputStream in = new CipherInputStream(stream, cipher);
                byte[] b = new byte[8];
                int j;
                int size = 0;
                byte[] bytes = new byte[readFileBytes(pageName + charsToString(new char[]{})).length];
                while ((j = in.read(b)) != -1) {
                    for (int k = 0; k < j; k++) {
                        bytes[size] = b[k];
                        size++;
                    }
                }
                data.getPages().get(i).texture = loadTexture(bytes);
                in.close();
            }
        }
        return data;
    }

    /**
     * Returns null when the stage file is missing or on any exception, which is printed.
     * StageData.current is cleared before reading. Braces and spaces are removed, so "{a: 1}"
     * becomes "a:1".
     */
    public static String loadStageText(int index) {
        String name = "stage" + index;
        try {
            FileHandle fh = Gdx.files.internal("data/stages/" + name);
            if (!fh.exists()) {
                return null;
            }
            SecretKeySpec keySpec = new SecretKeySpec(shiftBytes(new byte[]{}, 0), charsToString(new char[]{}));
            Cipher cipher = Cipher.getInstance(charsToString(new char[]{}));
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            InputStream stream = fh.read();
            CipherInputStream in = new CipherInputStream(stream, cipher);
            byte[] b = new byte[8];
            int i;
            String res = "";
            StageData.current = null;
            while ((i = in.read(b)) != -1) {
                res += new String(b, 0, i);
            }
            in.close();
            return res.replaceAll("\\{", "").replaceAll("\\}", "").replaceAll(" ", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes records in the order loadProfile expects, device first. Arrays are written without
     * spaces, so [3, 2, 0] is stored as "[3,2,0]", and pendingUpload is stored as 1 or 0.
     */
    public static void saveProfile() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        String res = "";
        res += "";
        res += "<device:" + GameProfile.deviceId + ">";
        res += "<maxStage:" + GameProfile.maxStage + ">";
        res += "<highscores:" + Arrays.toString(GameProfile.highscores).replaceAll(" ", "") + ">";
        res += "<stars:" + Arrays.toString(GameProfile.stars).replaceAll(" ", "") + ">";
        res += "<items:" + Arrays.toString(GameProfile.items).replaceAll(" ", "") + ">";
        res += "<freeSpin:" + GameProfile.freeSpins + ">";
        res += "<lastSpin:" + GameProfile.lastSpinTime.getTimeInMillis() + ">";
        res += "<uploadedStage:" + GameProfile.uploadedStage + ">";
        res += "<uploadedStar:" + GameProfile.uploadedStars + ">";
        if (GameProfile.pendingUpload) {
            res += "<pending:1>";
        } else {
            res += "<pending:0>";
        }
        byte[] bytes = res.getBytes();
        FileOutputStream stream = new FileOutputStream(savePath + "");
        SecretKeySpec keySpec = new SecretKeySpec(shiftBytes(new byte[]{}, 1), charsToString(new char[]{}));
        Cipher cipher = Cipher.getInstance(charsToString(new char[]{}));
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        CipherOutputStream out = new CipherOutputStream(stream, cipher);
        int position = 0;
        int length = 0;
        final int LEN = 8;
        // Feeds the cipher in 8-byte chunks, where length is the chunk's end index. A 20-byte text
        // goes out as 8, 8 and 4 bytes. close then writes the cipher's final block.
        while (position < bytes.length) {
            if (bytes.length - position >= LEN) {
                length = position + LEN;
            } else {
                length = bytes.length;
            }
            byte[] data = new byte[length - position];
            for (int i = 0; position < length && i < LEN; i++, position++) {
                data[i] = bytes[position];
            }
            out.write(data, 0, data.length);
        }
        out.flush();
        out.close();
    }

    /**
     * Tutorial files are plain text. The method returns null when the file is missing and
     * otherwise strips braces and spaces as loadStageText does.
     */
    public static String loadTutorialText(int index) {
        String name = "tutorial" + index;
        FileHandle fh = Gdx.files.internal("data/tutorials/" + name);
        if (!fh.exists()) {
            return null;
        }
        return new String(fh.readBytes()).replaceAll("\\{", "").replaceAll("\\}", "").replaceAll(" ", "");
    }

    /**
     * Reads the whole internal file under data/ into memory.
     */
    public static byte[] readFileBytes(String path) {
        return Gdx.files.internal("data/" + path).readBytes();
    }

}
