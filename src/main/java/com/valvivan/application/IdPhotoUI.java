/*
 * Builds the reflection-ui customizations once and exposes the renderer made from them. With these
 * customizations an IdPhotoProject and its CameraImageSource are shown as Swing forms.
 * createCustomizations first picks controls by value type through setControl. It then sets
 * captions, a File menu bound to the project's save and load methods, and hidden fields and
 * methods. It also sets option lists for the printer and camera choices and a default value for
 * the camera parameter. Every setting is made before RENDERER is built, because its static
 * initializer calls createCustomizations first.
 */
package com.valvivan.application;

import com.valvivan.application.image.camera.CameraImageSource;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import xy.reflect.ui.CustomizedUI;
import xy.reflect.ui.control.swing.plugin.FileBrowserPlugin;
import xy.reflect.ui.control.swing.plugin.ImageViewPlugin;
import xy.reflect.ui.control.swing.renderer.CustomizedSwingRenderer;
import xy.reflect.ui.info.custom.InfoCustomizations;
import xy.reflect.ui.info.custom.InfoCustomizations.FieldCustomization;
import xy.reflect.ui.info.custom.InfoCustomizations.MenuCustomization;
import xy.reflect.ui.info.custom.InfoCustomizations.MenuModelCustomization;
import xy.reflect.ui.info.custom.InfoCustomizations.OpenMenuItemCustomization;
import xy.reflect.ui.info.custom.InfoCustomizations.SaveAsMenuItemCustomization;
import xy.reflect.ui.info.custom.InfoCustomizations.SaveMenuItemCustomization;
import xy.reflect.ui.info.custom.InfoCustomizations.TextualStorage;
import xy.reflect.ui.info.custom.InfoCustomizations.TypeCustomization;
import xy.reflect.ui.info.type.ITypeInfo.MethodsLayout;
import xy.reflect.ui.util.ReflectionUIUtils;

/**
 * The photo program's window: the reflection-ui view of an {@link IdPhotoProject}, with pictures
 * shown as pictures, choices among the available values, a camera editor and a File menu that
 * saves and opens projects.
 */
public class IdPhotoUI {

	/**
	 * Created when the class is loaded; every form rendered through it shares these
	 * customizations.
	 */
	public static final CustomizedSwingRenderer RENDERER = new CustomizedSwingRenderer(new CustomizedUI(createCustomizations()));

	private static InfoCustomizations createCustomizations() {
		InfoCustomizations result = new InfoCustomizations();

		// Pictures are shown as pictures and files are chosen with a file browser.
		setControl(result, Image.class, new ImageViewPlugin().getIdentifier());
		setControl(result, BufferedImage.class, new ImageViewPlugin().getIdentifier());
		setControl(result, File.class, new FileBrowserPlugin().getIdentifier());

		TypeCustomization project = InfoCustomizations.getTypeCustomization(result, IdPhotoProject.class.getName(), true);
		project.setCustomTypeCaption("Identity Photo Project");
		// The Open, Save and Save As items use these method names, so renaming the methods in
		// IdPhotoProject leaves the File menu unbound.
		project.setSavingMethodName("save");
		project.setLoadingMethodName("load");
		MenuCustomization fileMenu = new MenuCustomization();
		fileMenu.setName("File");
		OpenMenuItemCustomization open = new OpenMenuItemCustomization();
		open.setName("Open...");
		SaveMenuItemCustomization save = new SaveMenuItemCustomization();
		save.setName("Save");
		SaveAsMenuItemCustomization saveAs = new SaveAsMenuItemCustomization();
		saveAs.setName("Save As...");
		fileMenu.getItemCustomizations().addAll(Arrays.asList(open, save, saveAs));
		MenuModelCustomization menuModel = new MenuModelCustomization();
		menuModel.getMenuCustomizations().add(fileMenu);
		project.setMenuModelCustomization(menuModel);
		project.setMethodsLayout(MethodsLayout.VERTICAL_FLOW);
		// The detailed preview is slow and needs a photograph: it is computed only when asked.
		FieldCustomization detailedPrintPreview = InfoCustomizations.getFieldCustomization(project, "detailedPrintPreview", true);
		detailedPrintPreview.setGetterGenerated(true);
		detailedPrintPreview.setHidden(true);
		InfoCustomizations.getFieldCustomization(project, "rawPhotograph", true).setHidden(true);
		// The File menu saves and opens; the program's start is no action.
		hideMethod(project, "save", OutputStream.class);
		hideMethod(project, "load", InputStream.class);
		hideMethod(project, "main", String[].class);
		InfoCustomizations.getFieldCustomization(project, "printerNames", true).setHidden(true);
		// printerNames is hidden but supplies the list that printerName is chosen from; the
		// camera's device and resolution below use the same pairing.
		InfoCustomizations.getFieldCustomization(project, "printerName", true).setValueOptionsFieldName("printerNames");

		TypeCustomization camera = InfoCustomizations.getTypeCustomization(result, CameraImageSource.class.getName(), true);
		camera.setCustomTypeCaption("Camera");
		InfoCustomizations.getFieldCustomization(camera, "deviceNames", true).setHidden(true);
		InfoCustomizations.getFieldCustomization(camera, "deviceName", true).setValueOptionsFieldName("deviceNames");
		InfoCustomizations.getFieldCustomization(camera, "resolutions", true).setHidden(true);
		InfoCustomizations.getFieldCustomization(camera, "resolution", true).setValueOptionsFieldName("resolutions");
		InfoCustomizations.getFieldCustomization(camera, "camera", true).setHidden(true);
		InfoCustomizations.getFieldCustomization(camera, "capturedImage", true).setHidden(true);
		FieldCustomization currentImage = InfoCustomizations.getFieldCustomization(camera, "currentImage", true);
		// Refreshed every 100 ms, about ten times a second, so the live camera image keeps moving
		// in the form.
		currentImage.setAutoUpdatePeriodMilliseconds(100L);
		// The default camera source is kept as text, a saved CameraImageSource built with a null
		// argument, rather than as the live object.
		TextualStorage newCameraImageSource = new TextualStorage();
		newCameraImageSource.save(new CameraImageSource(null));
		// The signature text must match the method exactly, return type included, or the default
		// value is attached to no method.
		InfoCustomizations.getParameterCustomization(InfoCustomizations.getMethodCustomization(project,
				ReflectionUIUtils.buildMethodSignature("void", "setPhotographFromCamera", Arrays.asList(CameraImageSource.class.getName())), true), "cameraImageSource", true).setDefaultValue(newCameraImageSource);
		return result;
	}

	/**
	 * Fits only void methods with one parameter, since the signature is built in that shape;
	 * save(OutputStream), load(InputStream) and main(String[]) all match it.
	 */
	private static void hideMethod(TypeCustomization typeCustomization, String methodName, Class<?> parameterType) {
		InfoCustomizations.getMethodCustomization(typeCustomization,
				ReflectionUIUtils.buildMethodSignature("void", methodName, Arrays.asList(parameterType.getName())), true).setHidden(true);
	}

	/**
	 * The control of a value is chosen by its type.
	 */
	private static void setControl(InfoCustomizations customizations, Class<?> type, String controlPluginIdentifier) {
		// Customizing the value's type rather than each field gives the chosen control to every
		// field of that type.
		TypeCustomization typeCustomization = InfoCustomizations.getTypeCustomization(customizations, type.getName(), true);
		ReflectionUIUtils.setFieldControlPluginIdentifier(typeCustomization.getSpecificProperties(), controlPluginIdentifier);
	}
}
