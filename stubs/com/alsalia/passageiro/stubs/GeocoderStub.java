/*
 * Stand-in do servico de geocodificacao do aparelho: um shadow do Robolectric para
 * android.location.Geocoder, declarado em src/test/resources/robolectric.properties. Responde com os
 * lugares que um teste ou o inicio lhe dao: o lugar mais perto das coordenadas, os lugares cujo
 * endereco contem o nome.
 */
package com.alsalia.passageiro.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStub {

    private static final List<Address> LUGARES = new CopyOnWriteArrayList<>();

    public static void adicionarLugar(String rua, String numero, String bairro, String cidade, double lat, double lng) {
        Address lugar = new Address(new Locale("pt", "BR"));
        lugar.setThoroughfare(rua);
        lugar.setSubThoroughfare(numero);
        lugar.setSubLocality(bairro);
        lugar.setLocality(cidade);
        lugar.setLatitude(lat);
        lugar.setLongitude(lng);
        lugar.setAddressLine(0, rua + ", " + numero + " - " + bairro + ", " + cidade);
        LUGARES.add(lugar);
    }

    public static void limpar() {
        LUGARES.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> achados = new ArrayList<>(LUGARES);
        achados.sort(Comparator.comparingDouble(a ->
            Math.pow(a.getLatitude() - latitude, 2) + Math.pow(a.getLongitude() - longitude, 2)));
        return achados.subList(0, Math.min(maxResults, achados.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> achados = new ArrayList<>();
        for (Address lugar : LUGARES) {
            if (achados.size() < maxResults && lugar.getAddressLine(0).toLowerCase().contains(locationName.toLowerCase())) {
                achados.add(lugar);
            }
        }
        return achados;
    }
}
