/*
 * Static helpers for a model store: they turn line-per-value text files into string or double
 * lists and write such lists, arrays or single doubles back, and they read and write serialized
 * objects on disk or as byte arrays and Base64 text. Most writers first call checkFileExistence so
 * that missing parent directories and the file itself exist before the writer opens and truncates
 * it. I/O failures are logged and wrapped in MLException, while close failures become plain
 * Exceptions. getRandom supplies the id that createModelDirectory uses to name each new model
 * folder.
 */
package com.norvatia.ml.utils;

import com.norvatia.ml.security.SecureObjectInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Holds no instance state, and all members are static; the only shared state is the logger and the
 * random source used by getRandom.
 */
public class Utils {

    private static Logger logger = Logger.getLogger(Utils.class.getName());
    /**
     * Exclusive upper limit for the random prefix, so the prefix runs from 0 to 9999999 and its
     * number of digits varies.
     */
    private static final int BOUND = 10000000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Synchronized method to generate a unique identifier for each entity
     * creation
     *
     * @return String representation of unqiue identifier
     */
    public static synchronized String getRandom() {
        // Under the class lock, the 1 ms sleep spaces successive calls apart so their timestamp
        // suffixes normally differ; an interruption is only printed and an id is still returned.
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Concatenates the random prefix with the millisecond clock, e.g. prefix 42 and clock T
        // give "42T"; because the prefix width varies, the result has no fixed length.
        return RANDOM.nextInt(BOUND) + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns one entry per line with terminators stripped, or an empty list for an empty file;
     * any failure, including a missing file, becomes an MLException.
     */
    public static List<String> convertFileToList(String queryFilePath) throws Exception {
        List<String> list = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(queryFilePath))) {
            list = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while reading object at {0}", queryFilePath);
            throw new MLException("Model file corrupted!",e);
        }
        return list;
    }

    public static List<Double> convertFileToDoubleList(String queryFilePath)throws Exception {
        List<Double> list = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(queryFilePath));) {
            list = new ArrayList<>();
            String line;

            // A line that is not a number throws NumberFormatException here, which the catch below
            // also wraps as MLException.
            while ((line = reader.readLine()) != null) {
                list.add(Double.parseDouble(line));
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while reading object at {0}", queryFilePath);
            throw new MLException("Model file corrupted!",e);
        }
        return list;
    }

    public static String[] convertDoubleArrayToString(double[] points) {
        String[] data = new String[points.length];
        IntStream.range(0, points.length).forEach(i -> data[i] = String.valueOf(points[i]));
        return data;
    }

    public static String[] convertDoubleListToString(List<Double> points) {
        String[] data = new String[points.size()];

        IntStream.range(0, points.size()).forEach(i -> data[i] = String.valueOf(points.get(i)));
        return data;
    }

    public static double[] convertDoubleListToArray(List<Double> points) {
        double[] data = new double[points.size()];

        // Auto-unboxing means a null element throws NullPointerException.
        IntStream.range(0, points.size()).forEach(i -> data[i] = points.get(i));
        return data;
    }

    public static List<Double> convertStringListToDouble(List<String> points) {
        List<Double> data = new ArrayList<>();
        for (String point : points) {
            // Unlike convertFileToDoubleList, a bad number here propagates as an unwrapped
            // NumberFormatException.
            data.add(Double.parseDouble(point));
        }
        return data;
    }

    public static Object readObjectFromDisk(String path) throws Exception {
        FileInputStream fis = null;
        SecureObjectInputStream sois = null;
        Object result = null;
        logger.fine("reading object .........::" + path);
        try {
            fis = new FileInputStream(path);
            sois = new SecureObjectInputStream(fis);
            // readUnshared returns a fresh object that later reads on this stream cannot
            // reference, which is fine since only one object is read.
            result = sois.readUnshared();
            
        } catch (IOException | ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Exception while reading object at {0}", path);
            logger.severe(e.getMessage());
            throw new MLException("Model file corrupted!",e);
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
                if (null != sois) {
                    sois.close();
                }
            } catch (IOException e) {
                throw new Exception(e);
            }
        }
        return result;
    }

    public static void writeObjectIntoDisk(Object obj, String path) throws Exception {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        try {
            // Creates parent directories and an empty file if needed, so the write below works for
            // a path that did not exist yet.
            checkFileExistence(new File(path));
            fileOut = new FileOutputStream(path, false);
            out = new ObjectOutputStream(fileOut);

            // An object that is not Serializable raises NotSerializableException, an IOException,
            // and is reported as MLException.
            out.writeUnshared(obj);
            out.reset();
            logger.fine("Object written into disk");
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Exception while writing object to {0}", path);
            throw new MLException("Model file corrupted!", exception);
        } finally {
            try {
                // the object stream is closed first so its buffered bytes reach the file
                if (null != out) {
                    out.close();
                }
                if (null != fileOut) {
                    fileOut.close();
                }
            } catch (IOException exception) {
                throw new Exception(exception);
            }
        }
    }

    private static void checkFileExistence(File file) throws IOException {
        if (!file.exists()) {
            // A bare file name has the working directory as its parent.
            file.getAbsoluteFile().getParentFile().mkdirs();
            // Returns false without error if another process created the file meanwhile; the
            // writer that follows then opens it anyway.
            file.createNewFile();
        }
    }

    public static String createModelDirectory(String modelDirectoryPath) throws Exception {
        // The directory is created under the given parent, but only the bare id such as "Model42T"
        // is returned, so callers must rejoin it with the parent path.
        String modelId = "Model" + getRandom();
        createDir(modelDirectoryPath + File.separator + modelId);

        return modelId;
    }

    public static void createDir(String dirPath) {
        File fileDirPath = new File(dirPath);

        // If the path already exists as a regular file, nothing is created and no error is raised.
        if (!fileDirPath.exists()) {
            fileDirPath.mkdirs();
        }
    }

    public static void copyFile(String source, String dest) throws Exception {
        Path src = new File(source).toPath();
        Path dst = new File(dest).toPath();
        try {
            // REPLACE_EXISTING overwrites the destination, but its parent directory must already
            // exist or the copy fails.
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
        } catch (FileNotFoundException exception) {
            throw new Exception(exception);
        } catch (IOException exception) {
            throw new Exception(exception);
        }
    }

    /**
     * Parameter order is swapped relative to the String overload because both lists erase to List,
     * and identical signatures could not coexist.
     */
    public static void writeListAsFile(List<Double> input, String localTrainingDataPath) throws Exception {
        File fout = null;
        FileWriter fstream = null;
        BufferedWriter out = null;
        try {
            fout = new File(localTrainingDataPath);
            checkFileExistence(fout);
            fstream = new FileWriter(fout, false);
            out = new BufferedWriter(fstream);

            long i = 1;
            for (Double data : input) {
                out.write(data.toString());
                // Puts a newline only between values, so [1.0, 2.5] gives "1.0\n2.5" with no
                // trailing newline, and an empty list gives an empty file.
                if (i < input.size()) {
                    out.write("\n");
                }
                i++;
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Exception while writing to {0}", localTrainingDataPath);
            throw new MLException("Model file corrupted!", exception);
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
                if (null != fstream) {
                    fstream.close();
                }
            } catch (Exception ex) {
                // A null element throws NullPointerException from toString, which is not caught
                // above but still passes through this cleanup.
                throw new Exception(ex);
            }
        }
    }

    public static void writeListAsFile(String localTrainingDataPath, List<String> input) throws Exception {
        File fout = null;
        FileWriter fstream = null;
        BufferedWriter out = null;
        try {
            fout = new File(localTrainingDataPath);
            checkFileExistence(fout);
            fstream = new FileWriter(fout, false);
            out = new BufferedWriter(fstream);

            long i = 1;
            for (String data : input) {
                out.write(data);
                if (i < input.size()) {
                    out.write("\n");
                }
                i++;
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Exception while writing to {0}", localTrainingDataPath);
            throw new MLException("Model file corrupted!", exception);
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
                if (null != fstream) {
                    fstream.close();
                }
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        }
    }

    public static void writeArrayToFile(double[] array, String filePath) throws Exception {
        // Opens in append mode and skips checkFileExistence, so earlier content is kept and a
        // missing parent directory makes the open fail.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath), true))) {
            for (int index = 0, dataSize = array.length; index < dataSize; index++) {
                out.write(String.valueOf(array[index]));

                // index is always below dataSize inside the loop, so every value, the last
                // included, is followed by a newline: {1.0, 2.0} appends "1.0\n2.0\n".
                if (index < dataSize) {
                    out.write("\n");
                }
            }
        } catch (IOException ioException) {
            logger.log(Level.SEVERE, "Exception while writing to {0}", filePath);
            throw new MLException("Model file corrupted!", ioException);
        }
    }

    public static void writeDoubleToFile(Double input, String localTrainingDataPath) throws Exception {
        File fout = null;
        FileWriter fstream = null;
        BufferedWriter out = null;
        try {
            fout = new File(localTrainingDataPath);
            checkFileExistence(fout);
            // Truncates any earlier content; the file then holds only this value plus a newline,
            // e.g. 3.5 becomes "3.5\n".
            fstream = new FileWriter(fout, false);
            out = new BufferedWriter(fstream);
            out.write(input.toString());
            out.write("\n");
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Exception while writing to {0}", localTrainingDataPath);
            throw new MLException("Model file corrupted!", exception);
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
                if (null != fstream) {
                    fstream.close();
                }
            } catch (Exception ex) {
                throw new Exception(ex);
            }
        }
    }

    public static boolean hasValue(String stringValue) {
        // Only null or zero length count as empty, so a string of spaces returns true.
        return ((stringValue != null) && (stringValue.length() > 0));
    }

    public static <V> boolean hasValue(List<V> listData) {
        return ((listData != null) && (listData.size() > 0));
    }

    public static <V> boolean hasValue(V[] arr) {
        return ((arr != null) && (arr.length > 0));
    }

    public static boolean hasValue(double[] array) {
        return ((array != null) && (array.length > 0));
    }

    public static String getHashCaseString(String... values) {
        // Joins in argument order, e.g. ("a", "b", "c") gives "a#b#c".
        return String.join("#", values);
    }

    public static byte[] getSerializedByteArray(Serializable object) {
        // Failures surface as the unchecked SerializationException from commons-lang3; the bytes
        // can be read back with getDeserializedObject.
        return SerializationUtils.serialize(object);
    }

    public static Object getDeserializedObject(byte[] serializedObject) {
        if (serializedObject == null) {
            throw new IllegalArgumentException("The byte[] must not be null");
        }
        try (SecureObjectInputStream sois = new SecureObjectInputStream(new ByteArrayInputStream(serializedObject))) {
            // Uses readObject rather than the readUnshared used for files, and wraps failures in
            // the same unchecked SerializationException as the serializer.
            return sois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SerializationException(e);
        }
    }

    public static byte[] getDecodedByteArray(String encodedByteString) {
        // Expects the standard Base64 alphabet written by getEncodedByteString; malformed input
        // throws IllegalArgumentException.
        return Base64.getDecoder().decode(encodedByteString);
    }

    public static String getEncodedByteString(byte[] serializedObject) {
        return Base64.getEncoder().encodeToString(serializedObject);
    }
}
